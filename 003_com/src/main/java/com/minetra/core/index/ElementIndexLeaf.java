package com.minetra.core.index;

final class ElementIndexLeaf extends KeyedSlotEntry {

	ElementIndexLeaf(Page page, int slot) {
		super(page, slot);
	}	
	
	@Override
	void assignFrom(KeyNode other) {
		// The other node must be an ElementIndexLeaf, otherwise the cast fails.
		setRefChecked((ElementIndexLeaf)other);	
	}

}
