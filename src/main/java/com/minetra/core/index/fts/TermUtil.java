/*
 * String-style helpers for Lucene term attributes. They read only the first length characters of
 * the attribute's buffer, because the buffer can be longer than the term.
 */
package com.minetra.core.index.fts;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class TermUtil {

	private TermUtil() {
		// Non-public constructor
	}

	public static String getTerm(final CharTermAttribute termAttr) {
		final char[] buffer = termAttr.buffer();
		final int length = termAttr.length();
		return new String(buffer, 0, length);
	}

	public static void setTerm(final CharTermAttribute termAttr, final String term) {
		termAttr.setEmpty().append(term);
	}

	/**
	 * Copies another attribute's term into this one, growing the buffer first so that newLength
	 * characters fit.
	 */
	public static void setTerm(final CharTermAttribute termAttr, final CharTermAttribute termAttrNew) {
		final int newLength = termAttrNew.length();
		termAttr.resizeBuffer(newLength);
		termAttr.copyBuffer(termAttrNew.buffer(), 0, newLength);
		termAttr.setLength(newLength);
	}

	/**
	 * A null string never matches; otherwise the lengths must agree before the characters are
	 * compared one by one.
	 */
	public static boolean equals(final CharTermAttribute termAttr, final String str) {
		if (str == null) {
			return false;
		}

		final int length = termAttr.length();
		if (length != str.length()) {
			return false;
		}

		final char[] buffer = termAttr.buffer();
		for (int i = 0; i < length; i++) {
			if (buffer[i] != str.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public static boolean endsWith(final CharTermAttribute termAttr, final String str) {
		final int length = termAttr.length();
		if (length < str.length()) {
			return false;
		}

		final char[] buffer = termAttr.buffer();
		// Aligns str with the tail of the term: for the term "running" and str "ing", i runs from
		// 4 to 6 against j from 0 to 2. An empty str always matches.
		for (int i = length - str.length(), j = 0; i < length; i++, j++) {
			if (buffer[i] != str.charAt(j)) {
				return false;
			}
		}
		return true;
	}
}
