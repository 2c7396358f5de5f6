/*
 * Only passes the page and slot on to SelectedNameIndexStore, where the persistent fields and
 * their accessors live.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

/**
 * One selected element name of a selected element-name index: an entry of a hash bucket's linked
 * list (see MinetraSelectedElementNameIndex). Adds no members of its own; everything is inherited
 * from SelectedNameIndexStore.
 */
final class SelectedNameIndex extends SelectedNameIndexStore {

    SelectedNameIndex(Page page, int slot) {
        super(page, slot);
    }

}
