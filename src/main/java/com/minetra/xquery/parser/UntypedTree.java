/*
 * Wraps the ANTLR tree so that children and tokens come back already cast to UntypedTree and
 * XQToken, which works only while every node in the tree is built from this class. It adds child
 * iteration, a way to build expression info from the token's file name, and a string form that
 * names the token type.
 */
package com.minetra.xquery.parser;

import com.minetra.util.AbstractIterableIterator;
import com.minetra.xquery.ExprInfo;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.antlr.runtime.tree.CommonTree;

/**
 * The primary role of this class is to decouple the ANTLR parser from
 * the semantic analyzer. This way we have well defined semantics on
 * how and when nodes are used.
 */
public class UntypedTree
    extends CommonTree
    implements Iterable<UntypedTree> {

    public UntypedTree(XQToken input) {
        super(input);
    }
    
    public UntypedTree(UntypedTree input) {
        super(input);
    }

    @Override
    public UntypedTree getChild(int i) {
        return (UntypedTree) super.getChild(i);
    }

    @Override
    public XQToken getToken() {
        return (XQToken) super.getToken();
    }

    @Override
    public UntypedTree dupNode() {
        // Builds the duplicate around a new XQToken made from this node's token rather than
        // reusing the same token object.
        return new UntypedTree(new XQToken(getToken()));
    }

    @Override
    public Iterator<UntypedTree> iterator() {
        return new AbstractIterableIterator<UntypedTree>() {

            private int position;

            @Override
            public boolean hasNext() {
                // Reads the child count on every call, so the iterator follows children added or
                // removed while it is in use.
                return position < getChildCount();
            }

            @Override
            public UntypedTree next() {
                if (hasNext()) {
                    return getChild(position++);
                }
                throw new NoSuchElementException();
            }
        };
    }

    ExprInfo createInfo() {
        XQToken xqToken = getToken();
        return new ExprInfo(xqToken.filename, xqToken);
    }

    @Override
    public UntypedTree getFirstChildWithType(int type) {
        return (UntypedTree) super.getFirstChildWithType(type);
    }

    UntypedTree getLastChild() {
        return getChild(getChildCount() - 1);
    }

    @Override
    public String toString() {
        String content = super.toString();
        String type = XQueryParser.tokenNames[getType()];
        return type + "<" + content + ">";
    }
}
