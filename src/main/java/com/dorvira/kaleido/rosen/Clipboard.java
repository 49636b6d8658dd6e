/*
 * Reads or writes plain text on the system clipboard for a string-array call: the first argument
 * names the action and SET takes the text as the second. Any path that returns gives a non-null
 * string, with "" for every failure case.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Objects;

public class Clipboard {
  /**
   * GET is private but is matched by its literal value, so callers pass the string itself.
   */
  public static final String CLIPBOARD_ACTION_SET_TOP_TEXT_ITEM =
      "CLIPBOARD_ACTION_SET_TOP_TEXT_ITEM";
  private static final String CLIPBOARD_ACTION_GET_TOP_TEXT_ITEM =
      "CLIPBOARD_ACTION_GET_TOP_TEXT_ITEM";

  Clipboard() {
  }

  /**
   * Returns "" when arguments are empty, SET has no text, there is no clipboard service, the
   * action is unknown, or there is no text.
   */
  public static String kaleidoCall(Activity myKandroid, String[] arguments) {
    // Stays "" for an unknown action or when no clipboard service exists.
    String returnValue = "";
    if (arguments.length >= 1) {
      ClipboardManager clipboardManager =
          (ClipboardManager) myKandroid.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboardManager != null) {
        switch (arguments[0]) {
          case CLIPBOARD_ACTION_SET_TOP_TEXT_ITEM:
            // SET needs the text as its second argument.
            if (arguments.length < 2) {
              break;
            }
            // "Skale" is the clip's label; the text goes in its only item.
            ClipData clip = ClipData.newPlainText("Skale", arguments[1]);
            clipboardManager.setPrimaryClip(clip);
            // The clip is read back after setting, so the returned text is what the clipboard now
            // holds.
            if (clipboardManager.getPrimaryClip() != null) {
              // The null default keeps missing text as null until the final check turns it into
              // "".
              returnValue =
                  Objects.toString(clipboardManager.getPrimaryClip().getItemAt(0).getText(), null);
            }
            break;
          case CLIPBOARD_ACTION_GET_TOP_TEXT_ITEM:
            if (clipboardManager.getPrimaryClip() != null) {
              returnValue =
                  Objects.toString(clipboardManager.getPrimaryClip().getItemAt(0).getText(), null);
            }
            break;
        }
      }
    }
    if (returnValue == null) {
      returnValue = "";
    }
    return returnValue;
  }
}
