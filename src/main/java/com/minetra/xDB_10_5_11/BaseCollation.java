package com.minetra.xDB_10_5_11;

/**
 * {@link Collation} implementation for operations taking sequences of codepoints as
 * considered equivalent. These methods just use the equivalent String method.
 */
abstract class BaseCollation extends Collation {
	/**
	 * The search and equality operations are final plain String operations, so subclasses supply
	 * only compare.
	 */
	@Override
	public final boolean equals(String arg0, String arg1) {
		return arg0.equals(arg1);
	}

	@Override
	public final boolean startsWith(String str, String match) {
		return str.startsWith(match);
	}

	@Override
	public final boolean endsWith(String str, String match) {
		return str.endsWith(match);
	}

	@Override
	public final boolean contains(String str, String match) {
		return str.indexOf(match) != -1;
	}

	/**
	 * No match gives "". An empty match is found at index 0, so substringAfter returns all of str
	 * and substringBefore returns "".
	 */
	@Override
	public final String substringAfter(String str, String match) {
		int index = str.indexOf(match);
		if (index == -1) {
			return "";
		} else {
			return str.substring(index + match.length());
		}
	}

	@Override
	public final String substringBefore(String str, String match) {
		int index = str.indexOf(match);
		if (index == -1) {
			return "";
		} else {
			return str.substring(0, index);
		}
	}
}
