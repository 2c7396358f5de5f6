/*
 * Persistent metadata edit records, chained through next links, that can be prepended to an
 * existing chain or copied deeply under another library child.
 */
package com.minetra.versioning;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

class MetadataEdit extends MetadataEditStore {

	MetadataEdit(final Page page, final int slotNumber) {
		super(page, slotNumber);
	}

	/**
	 * The new edit is placed ahead of next; a null next leaves it with no successor.
	 */
	static MetadataEdit createMetadataEdit(final DomBasicLibraryChild lc, final String key,
			final String value, final boolean isDelete, final MetadataEdit next) {
		final MetadataEdit edit = createMetadataEdit(lc, key, value, isDelete);
		if (next != null)
			edit.setNext(next);
		return edit;
	}
	
	/**
	 * Recursion copies one edit per link, so the copy has the same key, value, delete-flag
	 * sequence as the original.
	 */
	MetadataEdit copyDeep(final DomBasicLibraryChild lc) {
		final MetadataEdit edit = MetadataEdit.createMetadataEdit(lc, getKeyString(), getValueString(), getIsDelete());
		final MetadataEdit next = getNext(); 
		if (next != null)
			edit.setNext(next.copyDeep(lc));
		return edit;
	}
}
