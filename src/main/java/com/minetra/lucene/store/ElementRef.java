/*
 * Names a stored record by page and slot, for use as an element of an array.
 */
package com.minetra.lucene.store;

import com.minetra.kernel.Page;

public class ElementRef extends StoredFileRecord {
    ElementRef(Page page, int slot) {
        super(page, slot);
    }

}
