package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.Visitable;

import java.io.PrintWriter;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class StepExpr implements Visitable {

	/**
	 * Used to determine at runtime what kind of step expression this is.
	 */

	short subtype;
	private NameTest nameTest;

	NameTest getNameTest() {
		return nameTest;
	}

	/**
	 * Sets subtype from the parent step: 0 when the parent may match empty; otherwise, for a root
	 * or axis step, parent subtype 0 gives 1 with a name test on the parent's QName, and parent
	 * subtype 1 gives 2. Any other parent leaves subtype unchanged.
	 */
	void initSubtype(PathStep2 parent) {
		if (parent.mayMatchEmpty())
			subtype = 0;
		else if (parent.isRootStep() || parent.isAxisStep())
		{
			switch (parent.getSubtype()) {
			case 0:
				subtype = 1;
				nameTest = new NameTest(parent.getQName());
				break;
			case 1:
				subtype = 2;
				break;
			default:
				throw new MinetraXQueryInternalException(
						"Unexpected parent subtype: " + parent.getSubtype());
			}
		}
	}

	/**
	 * Returns true if this step matches the node, otherwise false.
	 */

	final boolean matchesNode(Item node) {
		switch (subtype) {
		case 0: // empty step: matches the document node
			return node.getNodeType() == Node.DOCUMENT_NODE;
		case 1: // name test
			return (node.getNodeType() == Node.ELEMENT_NODE && nameTest
					.matches(node.getDomNode()));
		case 2:
			return node.isNode();
		default:
			throw new MinetraXQueryInternalException("Unexpected Inode step subtype "
					+ subtype);
		}
	}

	/**
	 * Position of the node among its matching preceding nodes, counting the node itself as 1. The
	 * scan stops early once the count passes the position. For example, with position 2 the scan
	 * gives up at the second matching preceding node, because the count is then 3.
	 */
	final boolean matchesPosition(Item node, int position,
			PredicateExpr.PredicateType predicateType) {
		int count = 1;
		while ((node = node.getPrecedingNode()) != null) {
			if (matchesNode(node))
				count++;
			if (count > position)
				return false;
		}
		// NORMAL predicates need the exact position; any other type accepts every position up to
		// it.
		if (predicateType == PredicateExpr.PredicateType.NORMAL)
			return count == position;
		else
			return count <= position;
	}

	/**
	 * 1-based position. The node itself always counts as 1, so a node with no matching preceding
	 * nodes gives 1.
	 */
	final int countPrecedingMatches(Item node) {
		int count = 1;
		while ((node = node.getPrecedingNode()) != null) {
			if (matchesNode(node))
				count++;
		}

		return count;
	}

	/**
	 * Prints a representation of this step expression to the given writer.
	 */

	public abstract void printTo(PrintWriter out);

	/**
	 * Tries to construct the Path String from the PathStep2
	 * 
	 * @return a String representation or null if unable to construct something
	 *         usefull
	 */
	public static String describePath(PathStep2 path) {
		// -1 means none of the cases applies, so the switch below leaves the description null.
		short ourSubtype = -1;
		if (path.mayMatchEmpty())
			ourSubtype = 0;
		else if (path.isRootStep() || path.isAxisStep())
		{
			switch (path.getSubtype()) {
			case 0:
				ourSubtype = 1;
				break;
			case 1:
				ourSubtype = 2;
				break;
			default:
				throw new MinetraXQueryInternalException("Unexpected path subtype: "
						+ path.getSubtype());
			}
		}

		String description = null;

		switch (ourSubtype) {
		case 0: // empty step: the document node
			description = "document()";
			break;
		case 1: // name test
			description = path.getQName().toString();
			break;
		case 2:
			description = "node()";
			break;
		default:
			break;
		}
		return description;
	}

	/**
	 * Returns pnodes belonging to this step expression
	 */

	abstract Set<Pnode> getPnodes();

	/**
	 * Prints this step expression for use as a predicate.
	 */

	void printPredicate(PrintWriter out) {
		out.print('[');
		printTo(out);
		out.print(']');
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		printTo(out);
		// Flush so everything printed has reached the writer before it is read.
		out.flush();
		return writer.toString();
	}

	abstract void appendToDom(Document document, Element parent);

}
