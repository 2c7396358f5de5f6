/*
 * ANTLR tree adaptor that makes the parser build UntypedTree nodes over XQToken tokens, stamping
 * each token it creates with the parse context's file name. Recognition errors become ErrorTree
 * nodes and set the shared context's fatal flag instead of being thrown.
 */
package com.minetra.xquery.parser;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;

public final class XQueryTreeAdaptor extends CommonTreeAdaptor {
	private final ParseContext parseContext;

	public XQueryTreeAdaptor(ParseContext parseContext) {
		this.parseContext = parseContext;
	}

	@Override
	public UntypedTree nil() {
		// The nil root that ANTLR uses for flat lists is an UntypedTree with a null token.
		return create(null);
	}

	@Override
	public XQToken createToken(Token fromToken) {
		if (fromToken == null) {
			return new XQToken(parseContext.getFileName());
		}
		// Requires the token stream to produce XQTokens; any other Token type fails with a
		// ClassCastException here or in create.
		return new XQToken(parseContext.getFileName(), (XQToken) fromToken);
	}

	@Override
	public XQToken createToken(int tokenType, String text) {
		return new XQToken(parseContext.getFileName(), tokenType, text);
	}

	@Override
	public UntypedTree create(Token fromToken) {
		XQToken tok = (XQToken) fromToken;
		return new UntypedTree(tok);
	}

	@Override
	public Object errorNode(TokenStream input, Token start, Token stop, RecognitionException e) {
		// This flags the parse as fatal, because recognition errors become error nodes instead of
		// exceptions. QueryCompiler.parseModule checks the flag after module() returns.
		parseContext.setFatalParseError(true);
		// The error node keeps the start and stop tokens and the exception, so the failing span
		// stays in the tree.
		return new ErrorTree((XQToken)start, (XQToken)stop, e);
	}
}
