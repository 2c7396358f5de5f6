package com.minetra.core.index.fts;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

class LetterDigitTokenizer extends CharTokenizer {
	/** Construct a new LetterDigitTokenizer. */
	public LetterDigitTokenizer(Reader in) {
		super(in);
	}
	
	/** Collects letters, digits and a fixed set of marker characters. */
	@Override
	protected boolean isTokenChar(char c) {
		return Character.isLetterOrDigit(c) || c == '\uffff' || c == '\ufffe' || c == '\u0004' || c == '\u0001'
				|| c == '\u0003' || c == '\u0002';
	}
}
