/*
 * A stored object at a page and slot that also carries a version context. The two-argument
 * constructor leaves the context null, and both getters return that same field.
 */
package com.minetra.core;

import com.minetra.kernel.Page;

public abstract class VersionedObject extends StoredObject {

    private VersionContext versionContext;
    
    public VersionedObject(Page page, int slot) {
        super(page, slot);
    }

    public VersionedObject(Page page, int slot, VersionContext versionContext) {
        super(page, slot);
        this.versionContext = versionContext;
    }
    
    public VersionContext getVersionContext() {
        return versionContext;
    }

    public VersionContext getVersion() {
        return versionContext;
    }
}
