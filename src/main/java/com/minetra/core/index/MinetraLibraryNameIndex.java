/*
 * Indexes library children by name; the factory ORs option 0x40 into the caller's options, so
 * indexes it creates always store node-type flags in their values.
 */
package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;

public class MinetraLibraryNameIndex extends MinetraLibraryNameIndexStore {

	MinetraLibraryNameIndex(Page p, int s) {
		super(p, s);
	}

	static MinetraLibraryNameIndex createMinetraLibraryNameIndex(DomLibraryChild libChild, String name, int options) {
		MinetraLibraryNameIndex retval = createMinetraLibraryNameIndex(libChild, 0x3, name, options | 0x40);
		retval.init(libChild, null);
		return retval;
	}

	@Override
	String getKeyValue(DomBasicLibraryChild lc) {
		return lc.getName();
	}

	@Override
	public String toString() {
		return "Library name index";
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	String getTypeName() {
		return "librarynameindex";
	}
}
