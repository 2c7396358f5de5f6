/*
 * Finds elements by ID value. createIterator hands the evaluated arguments to an
 * IdFunction.IdIterator subclass that overrides only findElementById. That lookup first checks the
 * document's index list. If the index gives no match, it walks every element in document order,
 * checking attributes typed as IDs and child elements typed as IDs.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class IdLookupFunction extends AbstractSimpleFunction {

	private static final SequenceType[] argumentTypes = new SequenceType[] {
			SequenceType.atomicType((short) 318, (short) 1),
			SequenceType.NODE};

	@Override
	protected ResultSequence createIterator(ExprInfo info, XQueryContext xQueryContext, boolean ordered,
			ResultSequence[] args) {
		return new IdLookupIterator(info, xQueryContext, args);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argumentTypes;
	}

	@Override
	public boolean acceptsArity(int argc) {
		return argc == 2 || argc == 1;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ELEMENTS;
	}

	private static class IdLookupIterator extends IdFunction.IdIterator {
		IdLookupIterator(ExprInfo info, XQueryContext xQueryContext, ResultSequence[] args) {
			super(info, xQueryContext, args);
		}

		@Override
		protected MinetraElementIf findElementById(MinetraDocumentIf doc, String id) {
			MinetraElementIf result = null;
			MinetraIndexListIf indexList = doc.getIndexList();
			
			// first try the indexes
			FIND: if (indexList != null) {
				for (MinetraIndexIf index : indexList) {
					if (index.getType() == 3) {
						result = ((DomElement) index.getNodeByKey(id));
						if (result != null) {
							return result;
						}
						break FIND;
					}
				}
			}

			// Find the element by traversing the doc, using the traversal package. This
			// will be slower than indexing.
			scan: {
				DocumentTraversal documentTraversal = new DocumentTraversalImpl();
				// The walker is rooted at the document and shows only elements, so nextNode visits
				// every element once in document order.
				TreeWalker tw = documentTraversal.createTreeWalker(doc, NodeFilter.SHOW_ELEMENT, null, false);
				DomElement element;
				while ((element = (DomElement) tw.nextNode()) != null) {
					if (element.hasAttributes()) {
						// check for IDs
						for (DomAttr a = element.getFirstAttr(); a != null; a = a.getNextAttr()) {
							if (a.getDtdType() == 1 || a.getSchemaTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "ID", 15)) {
								String value = a.getNodeValue();
								if (value.equals(id)) {
									result = element;
									break scan;
								}
							}
						}
					}

					// check children elements, if any, for IDs
					for (MinetraNodeIf tmp : element.getChildren()) {
						DomNode n = (DomNode) tmp;
						if (n.getNodeType() == DomNode.ELEMENT_NODE) {
							final DomElement elmt = (DomElement)n;
							if (elmt.getSchemaTypeCode() == 324
									|| elmt.getSchemaTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "ID", 15)) {
								String value = elmt.asString();
								if (id.equals(value)) {
									return (MinetraElementIf) elmt.getParentElementNode();
								}
							}
						}
					}
				}
			}
			// This is still null when neither the index nor the scan found a match.
			return result;
		}
	}
}
