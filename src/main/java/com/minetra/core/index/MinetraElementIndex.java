/*
 * Base for indexes whose values are node page-and-slot numbers: getIndexValue stores a node's page
 * and slot, and createNodeFromValue turns such a value back into an element node, while subclasses
 * supply modifiers for updates and for initial creation.
 */
package com.minetra.core.index;

import com.minetra.dom.DomNode;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.kernel.Page;

public abstract class MinetraElementIndex extends MinetraIndex {

	MinetraElementIndex(Page page, int slot) {
		super(page, slot);
	}

	// static utility

	static long getIndexValue(DomNode node) {
		return node.getPageAndSlot();
	}

	// implementation of abstract methods

	@Override
	public DomNode createNodeFromValue(long value, int lockType) {
		return DomNode.createElementByCPS(getSession(), value);
	}

	// other abstract methods

	abstract ElementIndexModifier getUpdateModifier(DomNode top,
			ChangeType type);

	ElementIndexModifier getUpdateModifier(DomNode top, ChangeType type,
			MetadataEntry metadata) {
		return null;
	}

	abstract ElementIndexModifier getCreationModifier(IndexCreatorCache cache);

}
