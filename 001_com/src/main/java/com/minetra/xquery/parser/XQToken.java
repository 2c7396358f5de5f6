/*
 * Lexer token that also carries its source file name and a link to the hidden-channel token before
 * it, with constructors for lexed, copied and synthetic tokens.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.ExprInfo;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;

/**
 * A token which contains a reference to its source file
 */
public class XQToken extends CommonToken
{
    /**
     * Type -1 is ANTLR's end-of-file type, so this token prints as <EOF>.
     */
    static final XQToken EMPTY_TOKEN=new XQToken(null,-1,null);
    protected final String filename;

    private XQToken hiddenPredecessor;

    /**
     * Create an "empty" token.
     */
    XQToken(String filename)
    {
        super(0);
        this.filename=filename;
        //no hidden predecessors
    }

    public XQToken(String filename,CharStream lexer,int type,int channel,int start,int stop)
    {
        super(lexer,type,channel,start,stop);
        this.filename=filename;
    }

    /**
     * copy constructor
     */
    XQToken(XQToken old)
    {
        super(old);
        this.filename=old.filename;
        this.hiddenPredecessor=old.hiddenPredecessor;
    }

    XQToken(final String filename,int ttype,String text)
    {
        super(ttype,text);
        this.filename=filename;
    }

    public XQToken(final String filename,CommonToken token)
    {
        super(token);
        this.filename=filename;
    }

    public XQToken getHiddenPredecessor()
    {
        return hiddenPredecessor;
    }

    public void setHiddenPredecessor(XQToken predecessor)
    {
        hiddenPredecessor=predecessor;
    }

    /**
     * Tokens built without a character stream return empty text.
     */
    public String getSourceText()
    {
        if(input==null) return "";
        return input.substring(start,stop);
    }

    @Override
    public String toString()
    {
        return "["+getLine()+":"+(getCharPositionInLine()+1)+"@"+getTokenIndex()+":"+getType()+" "+typeName()+": '"+getText()+"']";
    }

    private String typeName()
    {
        if(getType()==-1) return "<EOF>";
        return XQueryTokenNames.tokenNames[getType()];
    }

    ExprInfo toExprInfo()
    {
        return new ExprInfo(filename,this);
    }

    /**
     * The copy keeps filename and hidden predecessor, and this token is left unchanged.
     */
    XQToken withType(int newType)
    {
        final XQToken copy=new XQToken(this);
        copy.setType(newType);
        return copy;
    }
}
