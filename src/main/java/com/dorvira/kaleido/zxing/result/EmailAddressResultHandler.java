/*
 * Maps button presses on a parsed email-address result to actions; the handler reports zero
 * buttons and -1 for its button text and title.
 */
package com.dorvira.kaleido.zxing.result;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * <p>Handles email addresses. Provides options to send an e-mail or create a new contact.</p>
 *
 */
public final class EmailAddressResultHandler extends ResultHandler {

  public EmailAddressResultHandler(BarCodeScannerFavor context, ParsedResult result) {
    super(context, result);
  }

  @Override
  public int getButtonCount() {
    return 0;
  }

  @Override
  public int getButtonText(int index) {
      return -1;
  }

  @Override
  public int getDisplayTitle() {
      return -1;
  }

  @Override
  public void handleButtonPress(int index) {
    // The cast relies on the factory creating this handler only for EMAIL_ADDRESS results.
    EmailAddressParsedResult emailResult = (EmailAddressParsedResult) getResult();
    // Index 0 sends mail with every field, 1 saves the To addresses as a contact, and other
    // indices do nothing.
    switch (index) {
      case 0:
        sendEmail(emailResult.getTos(), emailResult.getCCs(), emailResult.getBCCs(), emailResult.getSubject(), emailResult.getBody());
        break;
      case 1:
        addEmailOnlyContact(emailResult.getTos(), null);
        break;
    }
  }

}
