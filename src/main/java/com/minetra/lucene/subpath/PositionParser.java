package com.minetra.lucene.subpath;

/**
 * Extends on the PathExpressionParser to take an optional trailing position
 * expression of the form {@code <n>}.
 * 
 * @see PathExpressionParser
 */
final class PositionParser extends PathExpressionParser {

	PositionParser(String inputString) {
		super(inputString, 2, false);
	}

	@Override
	protected boolean allowTrailingSlash() {
		return true;
	}

	@Override
	protected int defaultPosition() {
		// Reads an optional trailing position. "<12>" yields 12 and no '<' yields -1. The parser
		// moves past '>' before returning.
		int c = peekSkippingSpaces();
		if (c == '<') {
			StringBuilder buf = new StringBuilder();
			for(;;) {
				c = next();
				if(c == '>') {
					next();
					// An empty "<>" or a number above Integer.MAX_VALUE makes Integer.valueOf
					// throw NumberFormatException.
					return Integer.valueOf(buf.toString());
				}
				if (c >= '0' && c <= '9') {
					buf.appendCodePoint(c);
				} else {
					fail();
				}
			}
		} else {
			return -1;
		}
	}
}
