/*
 * Finds the element in a document that carries a given ID. Argument handling and per-document
 * dispatch come from Id.XFIdResult, and this class overrides only getElementById. That lookup
 * first tries the document's first index of type 3. On a miss it walks every element, checking
 * ID-typed attributes and then ID-typed child elements, and returns the parent when a child
 * matches.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.traversal.DomDocumentTraversal;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;

import java.util.Iterator;

import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.TreeWalker;

public class ElementWithId extends DeterministicTypeCheckedFunction {
	private static final SequenceType[] SIGNATURE = {
		SequenceType.atomicType((short) 318, (short)1),
		SequenceType.NODE_ONE
	};

	protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered_required, XQueryResult[] args) {
		return new ElementWithIdResult(info, context, args);
	}
	
	public SequenceType[] getTypes(int argc) {
		return SIGNATURE;
	}

	public boolean checkNargs(int argc) { return argc == 2 || argc ==1; }
	public SequenceType getResultType() { return SequenceType.NODE_STAR; }

	/**
	 * Inherits argument evaluation from Id.XFIdResult and changes only how an ID is mapped to an
	 * element.
	 */
	private static class ElementWithIdResult extends Id.XFIdResult {
		ElementWithIdResult(ExprInfo info, XQueryContext context, XQueryResult[] args) {
			super(info, context, args);
		}

		// Return the element with the specified ID. If there are multiple such  
        // elements, it is implementation-dependent which one is returned..
		protected MinetraElementIf getElementById(MinetraDocumentIf doc, String id) {
			// A document without an index list goes straight to the tree walk.
			MinetraIndexListIf indexList = doc.getIndexList();
			if (indexList != null) {
				// try the first index of type 3
				for (Iterator i$ = (indexList).iterator(); i$.hasNext();) {
					MinetraIndexIf index = (MinetraIndexIf)i$.next();
					// Only the first index of type 3 is consulted: the break ends the loop whether
					// or not the key was found, and a miss falls through to the tree walk.
					if (index.getType() == 3) {
						DomElement element = (DomElement)index.getNodeByKey(id);
						if (element != null) {
							return element;
						}
						break;
					}
				}
			}
			// fallback on hardcoded search
			DocumentTraversal documentTraversal = new DomDocumentTraversal();
			// whatToShow 1 is the DOM element filter, which matches the DomElement cast below;
			// entity references are not expanded.
			TreeWalker treeWalker1 = 
			documentTraversal.createTreeWalker(doc, 1, null , false);
			DomElement element;
			while ((element = (DomElement) treeWalker1.nextNode()) != null) {
				if( element.hasAttributes() ) {
					DomAttr attr = (DomAttr) element.getFirstAttr();
					while (attr != null) {                    
						// An attribute counts as an ID when its attribute type is 1 or its schema
						// type derives from xs:ID by any method, since 15 combines all four
						// TypeInfo derivation flags. The first element in document order with a
						// matching value wins.
						if( (attr.getAttrType()==1) || 
								attr.getTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "ID", 15)
								) {
							if(attr.getNodeValue().equals(id))
								return element;
						}
						attr = (DomAttr) attr.getNextAttr();
					}                
				}
				// Only direct children are checked here; deeper elements are reached later by the
				// walker itself.
				for (MinetraNodeIf candidate:element.getChildren()) {
					if (candidate.getNodeType() == 1) {
						DomElement candidateElm = (DomElement)candidate;
						if (candidateElm.getBaseType()==324 || 
								candidateElm.getTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "ID", 15)) {
							// The child's string value is compared, so <p><code>x1</code></p> with
							// code typed as ID returns p for the id x1.
							if (id.equals(candidateElm.asString())) {
								// an ID-typed child element identifies its parent
								return (MinetraElementIf)candidateElm.getParentNode();
							}
						}
					}
				}
			}
			// The requested element was not found in this document.
			return null;
		}		
	}
}
