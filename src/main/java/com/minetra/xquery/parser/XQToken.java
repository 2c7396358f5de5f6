/*
 * An ANTLR token that also carries its source file name and a link to the hidden-channel token
 * before it, for diagnostics and ExprInfo creation. Copies made by withType keep both, and NONE is
 * a shared placeholder with no file, type -1 and no text set.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.ExprInfo;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;

public class XQToken extends CommonToken {

	static final XQToken NONE = new XQToken(null, -1, null);

	protected final String filename;
	private XQToken hiddenPredecessor;

	XQToken(String filename) {
		super(0);
		this.filename = filename;
	}

	public XQToken(String filename, CharStream input, int type, int channel, int start, int stop) {
		super(input, type, channel, start, stop);
		this.filename = filename;
	}

	XQToken(XQToken old) {
		super(old);
		this.filename = old.filename;
		this.hiddenPredecessor = old.hiddenPredecessor;
	}

	XQToken(final String filename, final int type, final String text) {
		super(type, text);
		this.filename = filename;
	}

	public XQToken(String filename, CommonToken other) {
		super(other);
		this.filename = filename;
	}

	public XQToken getHiddenPredecessor() {
		return hiddenPredecessor;
	}

	public void setHiddenPredecessor(XQToken hiddenPredecessor) {
		this.hiddenPredecessor = hiddenPredecessor;
	}

	/**
	 * @return the original text which was parsed
	 */
	public String getRawText() {
		// A token built without a CharStream, such as NONE, has no raw text and gives "".
		if (input == null) {
			return "";
		} else {
			return input.substring(start, stop);
		}
	}

	public String getTypeName() {
		// Any type other than EOF indexes tokenNames directly, so it must be a parser token type.
		int t = getType();
		if (t == EOF) {
			return "EOF";
		} else {
			return XQueryParser.tokenNames[t];
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append('[').append(getLine())
				.append(':').append(getCharPositionInLine() + 1)
				.append('@').append(getTokenIndex())
				.append(':').append(getType())
				.append(' ').append(describeType())
				.append(": '").append(getText()).append("']").toString();
	}

	private String describeType() {
		if (getType() == EOF) {
			return "<EOF>";
		} else {
			return XQueryParser.tokenNames[getType()];
		}
	}

	ExprInfo createInfo() {
		return new ExprInfo(filename, this);
	}

	/**
	 * Works on a copy, so the token the parser still holds keeps its type.
	 */
	XQToken withType(int newType) {
		XQToken copy = new XQToken(this);
		copy.setType(newType);
		return copy;
	}

}
