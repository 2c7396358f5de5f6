/*
 * Indexes library children by their name string. Creation uses type code 3, ORs in the 0x40
 * library bit, and attaches with no external configuration. getType returns 2, the code that
 * IndexCollection.getLibraryNameIndex searches for.
 */
package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;

public class LibraryNameIndex extends PersistentIndexRecord {

    LibraryNameIndex(Page page, int slot) {
        super(page, slot);
    }

    static LibraryNameIndex createLibraryNameIndex(SegmentBackedNode context, String name, int options) {
        LibraryNameIndex index = create(context, 3, name, options | 0x40);
        index.attach(context, (MinetraExternalIndexConfigurationIf) null);
        return index;
    }

    @Override
    String keyOf(DomBasicLibraryChild node) {
        return node.getName();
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
