package com.minetra.xquery.functions.qname;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamespaceNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

//! XQuery function fn:in-scope-prefixes
public class InScopePrefixes extends DeterministicTypeCheckedFunction {
	private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.nodeType((short) 1, (short) 0)};

	public boolean checkNargs(int n) {
		return (n == 1);
	}

	public SequenceType getResultType() {
		return SequenceType.atomicType((short) 318, (short) 1);
	}

	/**
	 * Gathers every prefix up front in the constructor, walking from the argument element up
	 * through its element ancestors; getNext only iterates the collected set.
	 */
	private static final class InScopePrefixesResult
		extends XQueryResult {

		private final Iterator<String> prefixIt;

		private InScopePrefixesResult(ExprInfo invoker, XQueryContext context, XQueryResult[] args) {
			super(invoker, context);
			XQueryValueIf paramVal = args[0].getValue();
			DomElement currElement = (DomElement) paramVal.asNode();
			//go over the ancestor axis collecting the namespace nodes of all elements
			Iterator<DomNamespaceNode> iterator = currElement.getNamespaceNodesIterator();
			// The set drops prefixes declared on several ancestors and keeps first-seen order,
			// nearest element first, with "xml" always first.
			Set<String> prefixes = new LinkedHashSet<String>();
			prefixes.add("xml");
			while (true) {
				while (iterator.hasNext()) {
					//the prefix of the namespace nodes
					String prefix = iterator.next().getNodeName();
					prefixes.add(prefix);
				}
				//there are no namespace nodes that we haven't seen before
				//check the namespace of the element itself; an unprefixed one is recorded as "xmlns"
				String namespace = currElement.getNamespaceURI();
				if (namespace != null) {
					String prefix = currElement.getPrefix();
					if (prefix == null) {
						// "xmlns" stands in for an unprefixed element namespace and is returned by
						// getNext as an empty string.
						prefix = "xmlns";
					}
					if (!prefixes.contains(prefix)) {
						prefixes.add(prefix);
					}
				}
				//now move on to the parent (if the parent is an ELEMENT_NODE)
				XQueryValueIf val = currElement.getXQueryParentNode();
				// The walk ends at the first parent that is absent or not an element, such as a
				// document node.
				if (val != null && val.asNode().getNodeType() == 1) {
					currElement = (DomElement) val;
					iterator = currElement.getNamespaceNodesIterator();
				}
				else {
					prefixIt = prefixes.iterator();
					return;
				}
			}
		}

		public XQueryValueIf getNext() {
			if (prefixIt.hasNext()) {
				String prefix = prefixIt.next();
				if (prefix.equals("xmlns")) {
					return new XQueryStringValue("");
				}
				else {
					return new XQueryStringValue(prefix, (short) 323);
				}
			}
			return null;
		}

		public int getProperties() {
			return 0;
		}

	}

	public XQueryResult callTyped(ExprInfo invoker, XQueryContext context, boolean ordered, XQueryResult[] args) {
		return new InScopePrefixesResult(invoker, context, args);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}
}
