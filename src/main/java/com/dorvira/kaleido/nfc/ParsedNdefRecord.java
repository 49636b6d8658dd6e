/*
 * Empty marker type implemented by the parsed NDEF record classes.
 */
package com.dorvira.kaleido.nfc;

public interface ParsedNdefRecord {

}
