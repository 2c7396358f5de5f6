/*
 * Adds a path value index for the path attribute using the flag options from AddIndexTask, and
 * logs the created index on both the index list path and the adder path.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * ant task to add a path value {@link com.minetra.index.interfaces.MinetraIndexIf}
 * to an {@link com.minetra.index.interfaces.MinetraIndexListIf} of an
 * {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 *
 * <p>For additional documentation, see {@link AddIndexTask}</p>
 */
public class AntPathValueIndex extends AddIndexTask {

    private String path;

    public AntPathValueIndex() {
        super();
    }

    @Override
    protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
        // Options carry only the flags from AddIndexTask; path is passed as set, or as null if the
        // attribute was omitted.
        final MinetraIndexIf index = indexList.addPathValueIndex(getName(), getPath(), getOptions());
        logIndexAddition("Path value index", index);
    }

    @Override
    protected void addIndexToIndexAdder(final MinetraIndexAdderIf indexAdder) {
        require(getName(), "name");
        final MinetraIndexIf index = indexAdder.addPathValueIndex(getName(), getPath(), getOptions());
        logIndexAddition("Path value index", index);
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

}
