/*
 * Stand-in for the ID3 tag library's Big5-UAO converter. The Big5-UAO table is not at hand here, so
 * "UAO" text is decoded with Java's Big5-HKSCS, which holds Big5 and many of the characters that UAO
 * adds; the rest come out as replacement characters.
 */
package org.cmc.music.util;

import android.content.Context;

import java.nio.charset.Charset;

public class UAOConverter {
	private static final Charset BIG5_HKSCS = Charset.forName("Big5-HKSCS");

	/** The real converter loads its table here; this stand-in has none to load. */
	public static void createInstance(Context context) {
	}

	public static String decode(byte[] bytes) {
		return new String(bytes, BIG5_HKSCS);
	}
}
