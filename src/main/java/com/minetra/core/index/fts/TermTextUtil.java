/*
 * Converts between a CharTermAttribute and a String.
 */
package com.minetra.core.index.fts;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class TermTextUtil {

	private TermTextUtil() {
	}
	
	public static String termText(CharTermAttribute termAttr) {
		char[] tokenChars = termAttr.buffer();
		// Only the first length() chars are used, since the buffer can be longer.
		int len = termAttr.length();
		return new String(tokenChars, 0, len);
	}
	
	public static void setTermText(CharTermAttribute termAttr, String term) {
		termAttr.setEmpty().append(term);
	}
	
}
