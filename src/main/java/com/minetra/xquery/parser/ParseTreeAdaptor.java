/*
 * Adapts ANTLR's CommonTreeAdaptor so that parsing builds XQToken tokens and UntypedTree nodes.
 * Each token is stamped with the file name from the shared ParseContext. ANTLR reaches the factory
 * methods through create, nil, createToken and errorNode, which delegate to the typed newTree,
 * newNilTree and newToken methods. errorNode also flags the ParseContext as having a fatal parse
 * error before returning an ErrorTree.
 */
package com.minetra.xquery.parser;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;

public final class ParseTreeAdaptor extends CommonTreeAdaptor
{
    private final ParseContext parseContext;

    public ParseTreeAdaptor(ParseContext parseContext)
    {
        this.parseContext = parseContext;
    }

    /**
     * A nil tree is an UntypedTree with a null payload, which ANTLR uses as a list root.
     */
    public UntypedTree newNilTree()
    {
        return newTree(null);
    }

    /**
     * A null source gives a token that carries only the file name; otherwise the source must be an
     * XQToken, or the cast throws ClassCastException.
     */
    public XQToken newToken(Token fromToken)
    {
        if (fromToken == null)
        {
            return new XQToken(parseContext.getFileName());
        }
        return new XQToken(parseContext.getFileName(), (XQToken)fromToken);
    }

    public XQToken newToken(int tokenType, String text)
    {
        return new XQToken(parseContext.getFileName(), tokenType, text);
    }

    public UntypedTree newTree(Token tok)
    {
        // Every token reaching this adaptor is expected to be an XQToken; null passes through the
        // cast unchanged.
        XQToken payload = (XQToken)tok;
        return new UntypedTree(payload);
    }

    @Override
    public Object errorNode(TokenStream input, Token start, Token stop, RecognitionException e)
    {
        // The flag is set before the error node is built, so ParseContext records the failure even
        // though parsing goes on.
        parseContext.setFatalParseError(true);
        return new ErrorTree((XQToken)start, (XQToken)stop, e);
    }

    /**
     * Both createToken overloads delegate to newToken, so tokens ANTLR creates also carry the file
     * name.
     */
    public Token createToken(Token fromToken)
    {
        return newToken(fromToken);
    }

    public Token createToken(int tokenType, String text)
    {
        return newToken(tokenType, text);
    }

    @Override
    public Object create(Token payload)
    {
        return newTree(payload);
    }

    @Override
    public Object nil()
    {
        return newNilTree();
    }
}
