/*
 * Parses a raw scan with ZXing's ResultParser and picks a handler by the parsed type; address-book
 * and email results get dedicated handlers.
 */
package com.dorvira.kaleido.zxing.result;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * <p>Creates the result handler matching the type of a scanned barcode.</p>
 *
 */
public final class ResultHandlerFactory {

  private ResultHandlerFactory() {
  }

  public static ResultHandler makeResultHandler(BarCodeScannerFavor activity, Result rawResult) {
    ParsedResult result = parseResult(rawResult);
    switch (result.getType()) {
      case ADDRESSBOOK:
        return new AddressBookResultHandler(activity, result);
      case EMAIL_ADDRESS:
        return new EmailAddressResultHandler(activity, result);
      // Every other type, including URIs and plain text, falls back to the text handler, the only
      // one also given the raw result.
      default:
        return new TextResultHandler(activity, result, rawResult);
    }
  }

  private static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }

}
