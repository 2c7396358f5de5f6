package com.minetra.core.index;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;

/**
 * Internal interface for resolving an element in a document.
 */
public interface ElementResolver {

	/**
	 * @return a hash code value for this object.  
	 */
	@Override
	int hashCode();

	/**
	 * @param o the object to compare with
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	@Override
	boolean equals(Object o);
	
	/**
	 * Resolve the element from a document.
	 * @param document the document to resolve the element in.
	 * @return the resolved element.
	 */
	MinetraElementIf toElement(MinetraDocumentIf document);
}
