/*
 * Persistent version label whose deep copy is a new label with the same label text, created under
 * another library child.
 */
package com.minetra.versioning;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

class VersionLabel extends VersionLabelStore {

	VersionLabel(final Page page, final int slotNumber) {
		super(page, slotNumber);
	}
	
	VersionLabel copyDeep(final DomBasicLibraryChild doc) {
		return VersionLabel.createVersionLabel(doc, getLabel());
	}
}
