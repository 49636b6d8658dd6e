package com.dorvira.kaleido.zxing.result;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * <p>Displays textual data. Provides options to web search, share the text via email
 * or SMS, or open a custom search URL.</p>
 *
 */
public final class TextResultHandler extends ResultHandler {

  public TextResultHandler(BarCodeScannerFavor activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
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
    // All actions work on the display form of the parsed result, not on the raw scanned text.
    String text = getResult().getDisplayResult();
    // Index 3 opens the custom search URL filled with the text. Indices outside 0 to 3 do nothing.
    switch (index) {
      case 0:
        webSearch(text);
        break;
      case 1:
        shareByEmail(text);
        break;
      case 2:
        shareBySMS(text);
        break;
      case 3:
        openURL(fillInCustomSearchURL(text));
        break;
    }
  }

}
