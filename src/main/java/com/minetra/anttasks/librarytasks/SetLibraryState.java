package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
* Changes the state of a child library: searchable, readonly or unusable.
* unusable="true" can not be combined with searchable or readonly.
*
* @ant.task category="common"
*/
public class SetLibraryState extends LibraryTask {
    /**
     * The searchableSet and readonlySet flags record whether the attribute was given at all, so an
     * explicit false can be told apart from an absent attribute.
     */
    private boolean unusable, searchable, searchableSet, readonly, readonlySet, deep;
    private boolean failonerror = true;

    public boolean getUnusable() {
        return unusable;
    }

    public void setUnusable(boolean unusable) {
        this.unusable = unusable;
    }

    public boolean getSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
        this.searchableSet = true;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
        this.readonlySet = true;
    }

    public boolean getDeep() {
        return this.deep;
    }


    /**
     * @param deep
     * @ant.not-required Default is false. Passed on with the state update to decide whether child libraries are updated too.
     */
    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    /**
     * @param failonerror Default is true. Task fails if library state can not be changed. 
     */
    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    @Override
    protected boolean isFailonError() {
        return failonerror;
    }

    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        require(getName(), "name");
        String[] logArray = {getName(), library.getName()};
        // Even searchable="false" or readonly="false" counts as given and clashes with unusable.
        if (unusable &&(searchableSet || readonlySet)) {
            handleError(20258, logArray);
        } else {
            // This task only ever marks a library unusable; unusable="false" falls through to the
            // searchable and readonly update.
            if(unusable) {
                // the library is addressed by its full path, built from the parent path and the name
                getSession().getDatabase().setLibraryUsableByPath(library.getFullPath()+"/"+getName(), false);
            } else {
                // A missing child is null and fails instanceof too, so it reports 20253 like a
                // non-library child.
                MinetraLibraryChildIf child = library.get(getName());
                if (!(child instanceof MinetraLibraryIf)) {
                    handleError(20253, logArray);
                } else {
                    MinetraLibraryIf tgt = (MinetraLibraryIf)child;
                    userAction.updateLibraryState(tgt, searchableSet, searchable, readonlySet, readonly, deep);
                    log(20257, logArray);
                }
            }
        }
    }
}
