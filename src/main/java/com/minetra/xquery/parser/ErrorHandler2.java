package com.minetra.xquery.parser;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;

/**
 * Tree adaptor that builds {@link AstNode} trees with {@link XQToken} payloads
 * and marks the {@link ParseContext} when an error node is created.
 */
public final class ErrorHandler2 extends CommonTreeAdaptor {
	
	/**
	 * @param parseContext the context of the current parse.
	 */
	public ErrorHandler2(ParseContext parseContext) {
		this.parseContext = parseContext;
	}

	/**
	 * A node with a null token, which ANTLR treats as a nil list root.
	 */
	public AstNode makeNilNode() {
		return makeNode(null);
	}
		
	/**
	 * Convert an arbitrary Token to an {@link XQToken}.
	 */
	public XQToken convertToken(Token fromToken) {
		// A null token becomes an empty token that carries only the file name.
		if (fromToken == null) {
			return new XQToken(parseContext.getFileName());
		} else {
			return new XQToken(parseContext.getFileName(), (XQToken)fromToken);
		}
	}
	
	public XQToken makeToken(int tokenType, String text) {
		return new XQToken(parseContext.getFileName(), tokenType, text);
	}
	
	/**
	 * Creates the AST node for a token.
	 */
	public AstNode makeNode(Token tok) {
		// Every token must be an XQToken; any other kind fails the cast.
		XQToken payload = (XQToken)tok;
		return new AstNode(payload);
	} 
	
	@Override
	public Object errorNode(TokenStream input, Token start, Token stop, RecognitionException e) {
		// Sets the flag that parseAst checks right after parsing to stop before translation.
		parseContext.setFatalParseError(true);
		return new ErrorNode((XQToken)start, (XQToken)stop, e);
	}
	
	@Override
	public Token createToken(Token token) {
		return convertToken(token);
	}
	
	@Override
	public Token createToken(int tokenType, String text) {
		return makeToken(tokenType, text);
	}
	
	@Override
	public Object create(Token payload) {
		return makeNode(payload);
	} 

	@Override
	public Object nil() {
		return makeNilNode();
	} 

	private final ParseContext parseContext;
}
