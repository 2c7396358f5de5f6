/*
 * Index leaf stored at a page slot; copyFrom casts the other node to a leaf and hands it to
 * setRefChecked.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

final class ElementIndexLeaf extends KeyedSlotEntry {

	ElementIndexLeaf(Page page, int slot) {
		super(page, slot);
	}	
	
	@Override
	void copyFrom(KeyNode other) {
		setRefChecked((ElementIndexLeaf)other);	
	}

}
