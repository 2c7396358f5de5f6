package com.minetra.xquery.parser;

import com.minetra.util.AbstractIterableIterator;
import com.minetra.xquery.ExprInfo;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * A node in the Abstract Syntax Tree as produced by the ANTLR parser.
 */
public class AstNode extends CommonTree implements Iterable<AstNode> {

	public AstNode(XQToken payload) {
		super(payload);
	}

	public AstNode getChildNode(int i) {
		return (AstNode)super.getChild(i);
	}

	public XQToken getXQToken() {
		return (XQToken)super.getToken();
	}
	
	/**
	 * Takes a new token built from this one, so the copy does not share its token. Children are
	 * not copied.
	 */
	public AstNode copyNode() {
		return new AstNode(new XQToken(getXQToken()));
	}

	public Iterator<AstNode> iterator() {
		// The child count is read on every hasNext, so children added while iterating are visited.
		return new AbstractIterableIterator<AstNode>() {
			
			private int position = 0;
			
			@Override
			public boolean hasNext() {
				return position < AstNode.this.getChildCount();
			}
			
			@Override
			public AstNode next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return AstNode.this.getChildNode(position++);
			}
		};
	}

	/**
	 * Create an {@link ExprInfo} object for this AST node.
	 */
	ExprInfo toExprInfo() {
		XQToken xqToken = getXQToken();
		return new ExprInfo(xqToken.filename, xqToken);
	}

	/**
	 * Obtain the first child node with a particular token type.
	 */
	public AstNode getFirstChildNodeWithType(int type) {
		return (AstNode)super.getFirstChildWithType(type);
	}
	
	/**
	 * Obtain the last child node.
	 */
	AstNode getLastChildNode() {
		// Needs at least one child.
		return getChildNode(getChildCount() - 1);
	}
	
	/** Token type name followed by the node text in angle brackets. */
	@Override
	public String toString() {
		String content = super.toString();
		// The token type must be a valid index into TokenNames.tokenNames.
		String type = XQueryTokenNames.tokenNames[getType()];
		return type + '<' + content + '>';
	}
	
	/**
	 * These overrides send ANTLR's untyped calls through the typed versions.
	 */
	@Override
	public Tree dupNode() {
		return copyNode();
	}
	
	@Override
	public Token getToken() {
		return getXQToken();
	}
	
	@Override
	public Tree getFirstChildWithType(int type) {
		return getFirstChildNodeWithType(type);
	}
	
	@Override
	public Tree getChild(int i) {
		return getChildNode(i);
	}
}
