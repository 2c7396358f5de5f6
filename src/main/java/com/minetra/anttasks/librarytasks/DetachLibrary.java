package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Collection;

/**
 * This Task allows you to detach libraries from other libraries.
 * @ant.task name="detachlibrary" category="librarytasks"
 */
public class DetachLibrary extends LibraryTask {
    private boolean failonerror = true;

    /**
     * @ant.not-required Default is true. Task fails if library can not be detached 
     */
    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    @Override
    protected boolean isFailonError() {
        return failonerror;
    }

    @Override
    public void libraryExecute(MinetraLibraryIf lib) {
        require(getName(), "name");
        // A missing name yields null, which fails the instanceof test, so an absent child and a
        // non-library child both report 20253.
        MinetraLibraryChildIf child = lib.get(getName());
        String[] logArray = {getName(), lib.getName()};
        if (child instanceof MinetraLibraryIf) {
            Collection<String> segmentIds = ((MinetraLibraryIf)child).detach();
            // Only the first segment id returned by detach is logged.
            log(20261, new Object[]{child.getFullPath(), segmentIds.iterator().next()});
        } else {
            handleError(20253, logArray);
        }
    }
}
