/*
 * Base of the scanned-result handlers. Each handler keeps the parsed result, the optional raw
 * result and a Context taken from the favor's viewfinder. Subclasses map button indexes to the
 * helpers, which build intents and pass them all through launchIntent. Empty values are left out
 * of the intents instead of being sent as blank extras.
 */
package com.dorvira.kaleido.zxing.result;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * <p>Base of the handlers of a scanned result: the actions that its buttons start.</p>
 *
 */
public abstract class ResultHandler {

  /** Search URL that the custom search action fills with the scanned text in place of %s. */
  static final String CUSTOM_SEARCH_URL = "https://www.google.com/search?q=%s";

  private final ParsedResult result;
  private final Result rawResult;
  private final Context context;

  /**
   * Without a raw result, fillInCustomSearchURL falls back to the text it is given.
   */
  ResultHandler(BarCodeScannerFavor activity, ParsedResult result) {
    this(activity, result, null);
  }

  ResultHandler(BarCodeScannerFavor activity, ParsedResult result, Result rawResult) {
    this.result = result;
    this.rawResult = rawResult;
    // the viewfinder is built on the favor's activity
    this.context = activity.getViewfinderView().getContext();
  }

  public final ParsedResult getResult() {
    return result;
  }

  public abstract int getButtonCount();

  public abstract int getButtonText(int index);

  public abstract int getDisplayTitle();

  public abstract void handleButtonPress(int index);

  final void addEmailOnlyContact(String[] emails, String note) {
    addContact(null, null, emails, note);
  }

  final void addContact(String[] names, String[] phoneNumbers, String[] emails, String note) {
    // Insert-or-edit lets the user choose between a new contact and an existing one. For each
    // field only the first element is used, and a null or empty array leaves that extra out.
    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
    putExtra(intent, ContactsContract.Intents.Insert.NAME, names == null || names.length == 0 ? null : names[0]);
    putExtra(intent, ContactsContract.Intents.Insert.PHONE, phoneNumbers == null || phoneNumbers.length == 0 ? null : phoneNumbers[0]);
    putExtra(intent, ContactsContract.Intents.Insert.EMAIL, emails == null || emails.length == 0 ? null : emails[0]);
    putExtra(intent, ContactsContract.Intents.Insert.NOTES, note);
    launchIntent(intent);
  }

  final void sendEmail(String[] to, String[] cc, String[] bcc, String subject, String body) {
    // The mailto URI carries no address. Recipients go in as arrays under the EXTRA_EMAIL,
    // EXTRA_CC and EXTRA_BCC extras, and empty arrays are skipped.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    if (to != null && to.length != 0) {
      intent.putExtra(Intent.EXTRA_EMAIL, to);
    }
    if (cc != null && cc.length != 0) {
      intent.putExtra(Intent.EXTRA_CC, cc);
    }
    if (bcc != null && bcc.length != 0) {
      intent.putExtra(Intent.EXTRA_BCC, bcc);
    }
    putExtra(intent, Intent.EXTRA_SUBJECT, subject);
    putExtra(intent, Intent.EXTRA_TEXT, body);
    launchIntent(intent);
  }

  final void shareByEmail(String contents) {
    sendEmail(null, null, null, null, contents);
  }

  final void shareBySMS(String contents) {
    // The smsto URI has no number, so the user picks the recipient. The text travels in the
    // sms_body extra.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    putExtra(intent, "sms_body", contents);
    launchIntent(intent);
  }

  final void webSearch(String query) {
    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    // Unlike the putExtra helper, this puts the query even when it is null or empty.
    intent.putExtra("query", query);
    launchIntent(intent);
  }

  final void openURL(String url) {
    launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  final String fillInCustomSearchURL(String text) {
    // The raw result's text takes priority over the argument. After Uri.encode, every %s is
    // replaced: "plain words" ends the URL as "plain%20words".
    return CUSTOM_SEARCH_URL.replace("%s", Uri.encode(rawResult == null ? text : rawResult.getText()));
  }

  private static void putExtra(Intent intent, String key, String value) {
    // Null and empty strings are both treated as absent.
    if (value != null && !value.isEmpty()) {
      intent.putExtra(key, value);
    }
  }

  final void launchIntent(Intent intent) {
    // With this flag, the started activity is cleared from the task when the task is reset from
    // the launcher.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // If no activity handles the intent, startActivity throws ActivityNotFoundException to the
    // caller.
    context.startActivity(intent);
  }

}
