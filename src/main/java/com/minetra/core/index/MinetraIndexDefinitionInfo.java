/*
 * Describes an index definition that can be compared by value and rendered as an XML element in a
 * given document.
 */
package com.minetra.core.index;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;

public interface MinetraIndexDefinitionInfo {
	public abstract int hashCode();
	
	public abstract boolean equals(Object object);
	
	public MinetraElementIf getXmlDefinition(MinetraDocumentIf document);
}
