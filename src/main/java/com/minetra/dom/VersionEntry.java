/*
 * A persisted page-slot record that VersionEntryList fills with a version id and a node reference;
 * deleteAll removes only this record.
 */
package com.minetra.dom;

import com.minetra.core.VersionContext;
import com.minetra.kernel.Page;

public class VersionEntry extends PageSlotNode {

    VersionEntry(Page page, int slot) {
        super(page, slot);
    }

    VersionEntry(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    public void deleteAll() {
        deletePersistentObject();
    }

}
