/*
 * Wraps a stored label slot and can recreate its label text under another document.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

class Label extends LabelBase {

	Label(Page page, int slotNr) {
		super(page, slotNr);
	}

	Label copyForDocument(DomBasicLibraryChild doc) {
		return create(doc, getLabel());
	}
}
