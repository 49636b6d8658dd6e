/*
 * Turns an NFC NDEF record into a vCard holder: parse accepts only MIME-media records whose
 * payload text starts with BEGIN:VCARD and throws IllegalArgumentException otherwise, and isVCard
 * reuses parse as a yes/no test.
 */
package com.dorvira.kaleido.nfc;

import android.nfc.NdefRecord;

import com.dorvira.utils.PFFavorsUtils;

import java.util.Arrays;

public class VCardRecord implements ParsedNdefRecord {

	private static final String TAG = "VCardRecord";
	public static final String RECORD_TYPE = "VCardRecord";

	private String datas;

	private VCardRecord(String datas) {
		this.datas = datas;
	}

	public String getDatas() {
		return datas;
	}

	public static VCardRecord parse(NdefRecord record) {
		final short tnf = record.getTnf();

		if (tnf != NdefRecord.TNF_MIME_MEDIA)
			throw new IllegalArgumentException("Unknown TNF " + tnf);

		return parseMedia(record);
	}

	private static VCardRecord parseMedia(NdefRecord record) {

		PFFavorsUtils.log(TAG, "0");
		final byte[] payload = record.getPayload();
		// Decodes the whole payload with the platform default charset; the record's MIME type is
		// never checked, only the leading text.
		final String vcard = new String(Arrays.copyOfRange(payload, 0, payload.length));

		if(!vcard.startsWith("BEGIN:VCARD"))
			throw new IllegalArgumentException("Unknown vcard format!");

		return new VCardRecord(vcard);
	}

	public static boolean isVCard(NdefRecord record) {
		try {
			VCardRecord.parse(record);
			return  true;
		} catch(IllegalArgumentException e) {
			return  false;
		}
	}
}
