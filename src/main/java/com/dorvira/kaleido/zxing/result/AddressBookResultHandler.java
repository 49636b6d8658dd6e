/*
 * Turns button presses on a scanned contact card into intents through the base class helpers:
 * index 0 opens a contact insert or edit, index 1 writes an e-mail, and any other index does
 * nothing.
 */
package com.dorvira.kaleido.zxing.result;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * <p>Handles address book entries. Provides options to add the contact or send it an e-mail.</p>
 *
 */
public final class AddressBookResultHandler extends ResultHandler {

  public AddressBookResultHandler(BarCodeScannerFavor context, ParsedResult result) {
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
    // The cast requires the parsed result to be an AddressBookParsedResult. Any other type throws
    // ClassCastException here.
    AddressBookParsedResult addressResult = (AddressBookParsedResult) getResult();
    switch (index) {
      case 0:
        // addContact keeps only the first name, phone number and e-mail of each array.
        addContact(addressResult.getNames(), addressResult.getPhoneNumbers(), addressResult.getEmails(), addressResult.getNote());
        break;
      case 1:
        // Every address on the card goes into the To field. Copy, blind copy, subject and body
        // stay empty.
        sendEmail(addressResult.getEmails(), null, null, null, null);
        break;
    }
  }

}
