/*
 * Concrete file entry type over LIFileEntryStore, created from a page and slot.
 */
package com.minetra.lucene.store;

public class LIFileEntry extends LIFileEntryStore {
	LIFileEntry(com.minetra.kernel.Page page, int slot) {
		super(page, slot);
	}

}
