package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * @ant.task category="common"
 */
public abstract class NewLibraryTask extends LibraryTask {
    /**
     * Searchable defaults to true; the other flags default to false.
     */
    private boolean detachable;
    private boolean lockwithparent;
    private boolean concurrentlibrary;
    private boolean searchable = true;
    private String segmentid;

    public boolean isDetachable() {
        return detachable;
    }

    public void setDetachable(boolean b) {
        detachable = b;
    }

    /**
     * This optional attribute lets you manage if the library is searchable (defaults to true).
     */
    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean b) {
        searchable = b;
    }

    public boolean isLockwithparent() {
        return lockwithparent;
    }

    public void setLockwithparent(boolean b) {
        lockwithparent = b;
    }

    public boolean isConcurrentlibrary() {
        return concurrentlibrary;
    }

    public void setConcurrentlibrary(boolean b) {
        concurrentlibrary = b;
    }

    public String getSegmentid() {
        return segmentid;
    }

    /**
     * This optional attribute adds the new library to the given segment.
     */
    public void setSegmentid(String segmentid) {
        this.segmentid = segmentid;        
    }

    /**
     * @return the library creation option flags for detachable, lockwithparent and concurrentlibrary
     */
    protected int getOptions() {
        int options = 0;

        if (isDetachable()) {
            options = MinetraLibraryIf.DETACHABLE_LIBRARY;
        }
        if (isLockwithparent()) {
            options |= MinetraLibraryIf.LOCK_WITH_PARENT;
        }
        if (isConcurrentlibrary()){
            options |= MinetraLibraryIf.CONCURRENT_LIBRARY;
        }
        return options;
    }
}
