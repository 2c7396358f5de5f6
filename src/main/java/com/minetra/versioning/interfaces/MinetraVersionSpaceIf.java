/*
 * Describes the set of all branches and versions of one versioned item. They can be looked up by
 * id or label, listed as iterators, or removed as a whole.
 */
package com.minetra.versioning.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * All versions and branches of one versioned library child, found by id or label.
 */
public interface MinetraVersionSpaceIf {
    public MinetraBranchIf getBranchById(String id);
    public MinetraVersionIf getVersionById(String id);
    public MinetraVersionIf getVersionByLabel(String label);
    public MinetraBranchIf getBranchByLabel(String label);

    public IterableIterator<? extends MinetraVersionIf> getVersions();
    public IterableIterator<? extends MinetraBranchIf> getBranches();

    public void remove();
}
