package com.minetra.core.index.fts;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

class LetterDigitTokenizer extends CharTokenizer {
	/** Construct a new LetterDigitTokenizer. */
	public LetterDigitTokenizer(Reader in) {
		super(Version.LUCENE_45, in);
	}
	
	/** Collects letters, digits and a fixed set of marker characters. */
	@Override
	protected boolean isTokenChar(int c) {
		return Character.isLetterOrDigit(c) || c == '\uffff' || c == '\ufffe' || c == '\u0004' || c == '\u0001'
				|| c == '\u0003' || c == '\u0002';
	}
}
