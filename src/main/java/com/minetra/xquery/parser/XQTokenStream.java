/*
 * ANTLR token stream that pulls XQTokens lazily from a token source into one growing buffer that
 * is never trimmed, so seek can revisit any earlier position. Hidden-channel tokens are not
 * buffered: the hidden token just before a visible token is attached to it as its hidden
 * predecessor, and consecutive hidden tokens are chained the same way. The read position is the
 * offset field, moved by consume, seek and rewind. Look-ahead loads only as many tokens as a
 * request needs.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.antlr.runtime.TokenStream;

public class XQTokenStream implements TokenStream {

    private final ArrayList<XQToken> tokens = Lists.newArrayList();

    private int offset;

    private int lastMarker;

    private TokenSource tokenSource;

    /**
     * Highest buffer index reached by forward look-ahead, or -1 before any.
     */
    private int range = -1;

    public XQTokenStream(TokenSource source) {
        tokenSource = source;
    }

    /**
     * Ensures that at least size visible tokens are buffered and returns false if the source
     * reports EOF first. Each buffered token gets its buffer index as its token index.
     */
    private boolean fillTokens(int size) {
        if (size < tokens.size()) {
            return true;
        }

        int current = tokens.size();
        XQToken hiddenToken = null;
        while (current < size) {
            Token t = tokenSource.nextToken();
            if (t.getType() == Token.EOF) {
                return false;
            }

            XQToken xqt = (XQToken) t;
            xqt.setHiddenPredecessor(hiddenToken);
            if (xqt.getType() == Token.EOF) {
                return false;
            }
            if (xqt.getChannel() == XQToken.HIDDEN_CHANNEL) {
                hiddenToken = xqt;
            } else {
                xqt.setTokenIndex(current);
                current++;
                tokens.add(xqt);
                hiddenToken = null;
            }
        }
        return true;
    }

    @Override
    public void consume() {
        offset++;
    }

    public XQToken lookToken(int k) {
        if (k == 0) {
            return null;
        }
        if (k < 0) {
            if (offset + k < 0) {
                return null;
            }
            if (!fillTokens(offset + k + 1)) {
                return XQToken.NONE;
            }
            return tokens.get(offset + k);
        }
        // load enough tokens to be able to do this index
        if (!fillTokens(offset + k)) {
            return XQToken.NONE;
        }
        // k counts from 1: with offset 3 and k 2 the buffer is filled to 5 tokens and index 4 is
        // returned, while k -1 returns index 2.
        int i = offset + k - 1;
        if (i > range) {
            range = i;
        }
        return tokens.get(i);
    }

    @Override
    public int LA(int i) {
        return lookToken(i).getType();
    }

    public XQToken getTokenAt(int i) {
        if (!fillTokens(i + 1)) {
            return XQToken.NONE;
        }
        return tokens.get(i);
    }

    public TokenSource getTokenSource() {
        return tokenSource;
    }

    public String toString(int start, int stop) {
        if (start == -1) {
            return "";
        }
        if (stop == -1) {
            return "";
        }
        fillTokens(stop);
        StringBuilder sb = new StringBuilder();
        // Joins the text of visible tokens from start to stop inclusive, stopping early at the end
        // of the buffer. Hidden tokens add nothing.
        for (int i = start; i <= stop && i < tokens.size(); i++) {
            XQToken token = tokens.get(i);
            sb.append(token.getText());
        }
        return sb.toString();
    }

    @Override
    public String toString(Token start, Token stop) {
        return toString(start.getTokenIndex(), stop.getTokenIndex());
    }

    public String getSourceName() {
        return tokenSource.getSourceName();
    }

    @Override
    public int index() {
        return offset;
    }

    @Override
    public int mark() {
        // Only one marker is kept, so a later mark overwrites the one that rewind() returns to.
        lastMarker = offset;
        return lastMarker;
    }

    /**
     * Nothing needs freeing because the whole buffer is kept.
     */
    public void release(int marker) {
        // no-op
    }

    @Override
    public void rewind() {
        seek(lastMarker);
    }

    @Override
    public void rewind(int marker) {
        seek(marker);
    }

    @Override
    public void seek(int index) {
        offset = index;
    }

    public int getOffset() {
        return offset;
    }

    public int size() {
        return tokens.size();
    }

    public void setTokenSource(TokenSource source) {
        tokenSource = source;
    }

    public int range() {
        return range;
    }

    @Override
    public Token get(int i) {
        return getTokenAt(i);
    }

    @Override
    public Token LT(int k) {
        return lookToken(k);
    }
}
