package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.PlanVisitable;

import java.io.PrintWriter;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of a step in a path expression.
 * 
 */
public abstract class PathExprStep implements PlanVisitable {

	/**
	 * Constants to make the distinction between the different types of steps.
	 * 
	 */
	final static short DOCUMENT_SUBTYPE = 0, NAMED_SUBTYPE = 1,
			NODE_SUBTYPE = 2;

	/**
	 * A document(), named() or node() step.
	 */
	short subtype;

	/**
	 * The name to match in case this step uncovers an element step or its
	 * derived forms. Only used if {@link #subtype} is {@link #NAMED_SUBTYPE}.
	 */
	private NameTest qnameTest;

	/**
	 * Gets the name to match.
	 * @return the name to match. Is <code>null</code> unless this step is a named step.
	 */
	NameTest getQnameTest() {
		// Returns null unless initFrom set NAMED_SUBTYPE, because only that branch creates the
		// test.
		return this.qnameTest;
	}
	
	/**
	 * Initializes the step based on the information gathered by the parent.
	 * 
	 */
	void initFrom(PathStepNode parent) {
		// Parent axes are checked in order. A document step wins over the child and descendant
		// checks. Test kind 0 becomes a named test and kind 1 becomes node(). Any other kind
		// throws rather than leaving a half-initialised step.
		if (parent.isDocumentStep())
			subtype = DOCUMENT_SUBTYPE;
		else if (parent.isChildAxis() || parent.isDescendantStep()) {
			switch (parent.getSubtype()) {
			case 0:
				subtype = NAMED_SUBTYPE;
				qnameTest = new NameTest(parent.getQName());
				break;
			case 1:
				subtype = NODE_SUBTYPE;
				break;
			default:
				throw new MinetraXQueryInternalException(
						"Unexpected parent subtype: " + parent.getSubtype());
			}
		}
	}

	/**
	 * Matches the node in the sequence with the step. Will typically be an element.
	 * @param node a sequence.
	 * @return <code>true</code> if the step matches the node, <code>false</code> otherwise.
	 */
	final boolean matches(XQueryValue node) {
		// The node type is checked before qnameTest, so the name test only ever sees element
		// nodes.
		switch (subtype) {
		case DOCUMENT_SUBTYPE:
			return node.getNodeType() == Node.DOCUMENT_NODE;
		case NAMED_SUBTYPE:
			return node.getNodeType() == Node.ELEMENT_NODE
					&& qnameTest.matchesElement(node.getDomNode());
		case NODE_SUBTYPE:
			return node.isNode();
		default:
			throw new MinetraXQueryInternalException("Unexpected Inode step subtype " + subtype);
		}
	}

	/**
	 * Is the Inode the reqested Inode of this PredicateStep. I.e. the postion of this
	 * Inode matches the expected position.
	 * 
	 * @param inode element to be examined
	 * @param startPosition the expected position of the element; the position
	 *            is determined by counting every matching inode that precedes it.
	 * @param type the stop condition.
	 * @return True if the requested Inode is reached.
	 */
	final boolean matchesPosition(final XQueryValue inode, final int startPosition,
			final PredicateExpr.PredicateType type) {
		// The starting inode counts as position 1 without being tested by matches. Every value
		// reached through previousSibling that matches adds one. The walk stops with false as soon as
		// the count passes startPosition. For example, with startPosition 2 and one further match,
		// NORMAL gives true. A second further match reaches 3 and returns false early.
		XQueryValue next = inode;
		int position = 1;
		while ((next = next.previousSibling()) != null) {
			if (matches(next)) {
				++position;
			}
			if (position > startPosition)
				return false;
		}
		// NORMAL needs the exact position. Any other type accepts every count up to startPosition.
		return type == PredicateExpr.PredicateType.NORMAL ? position == startPosition : position <= startPosition;
	}

	/**
	 * Will count the number of Inodes matching with this Step.
	 * 
	 * @param inode element to be start counting on.
	 * @return The number of Inodes matching this Step.
	 */
	final int countMatches(final XQueryValue inode) {
		// The count includes the starting inode without testing it, so the result is never below
		// 1.
		XQueryValue next = inode;
		int count = 1;
		while ((next = next.previousSibling()) != null) {
			if (matches(next)) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Prints a textual representation of this step.
	 */
	public abstract void print(PrintWriter out);

	/**
	 * Describes the path step
	 * 
	 * @param path the path step to describe
	 * @return a description of the expression step.
	 */
	public static String describe(final PathStepNode path) {
		// Compute forming type
		short typeCST = -1;

		// This mirrors the subtype selection in initFrom. Keep both in step when test kinds
		// change.
		if (path.isDocumentStep())
			typeCST = PathExprStep.DOCUMENT_SUBTYPE;
		else if (path.isChildAxis() || path.isDescendantStep()) {
			switch (path.getSubtype()) {
			case 0:
				typeCST = PathExprStep.NAMED_SUBTYPE;
				break;
			case 1:
				typeCST = PathExprStep.NODE_SUBTYPE;
				break;
			default:
				throw new MinetraXQueryInternalException(
						"Unexpected path subtype: " + path.getSubtype());
			}
		}
		switch (typeCST) {
		case PathExprStep.DOCUMENT_SUBTYPE:
			return "document()";
		case PathExprStep.NAMED_SUBTYPE:
			return path.getQName().toString();
		case PathExprStep.NODE_SUBTYPE:
			return "node()";
		}

		// Reached only for steps that are neither document, child nor descendant steps.
		return null;
	}

	abstract Set<Pnode> getPnodes();

	/**
	 * Wraps the printed step in brackets so it reads as a predicate.
	 */
	void printPredicate(PrintWriter out) {
		out.print('[');
		print(out);
		out.print(']');
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		print(out);
		out.flush();
		return sw.toString();
	}

	/**
	 * Append the Xml-representation of this step to a parent.
	 * 
	 * @param doc The document which has factory powers, used to create element
	 *            nodes.
	 * @param parent element to append the Xml-representation to.
	 */
	abstract void appendXml(Document doc, Element parent);
}
