/*
 * Declares read access to a node's first and last version roots, visibility, privacy, version
 * context and version id.
 */
package com.minetra.dom;

import com.minetra.core.VersionContext;

public interface VersionedNode {
    public DeletedVersion getFirstRoot();
    public DeletedVersion getLastRoot();
    public boolean isVisible();
    public VersionContext getVersionContext();
    public boolean isPrivate();
    public int getVersionId();
}
