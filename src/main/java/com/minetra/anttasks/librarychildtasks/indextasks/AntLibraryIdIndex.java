package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * ant task to add a library ID {@link com.minetra.index.interfaces.MinetraIndexIf}
 * to an {@link com.minetra.index.interfaces.MinetraIndexListIf} of an
 * {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 *
 * <p>For additional documentation, see {@link AddIndexTask}</p>
 */
public class AntLibraryIdIndex extends AddIndexTask {

    /**
     * Needs only a name and the shared option flags. No path or value type applies to this index.
     */
    @Override
    protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
        final MinetraIndexIf index = indexList.addLibraryIdIndex(getName(), getOptions());
        logIndexAddition("library ID index", index);
    }

    @Override
    protected void addIndexToIndexAdder(final MinetraIndexAdderIf indexAdder) {
        // The name is checked before adding. The adder result is not logged.
        require(getName(), "name");
        indexAdder.addLibraryIdIndex(getName(), getOptions());
    }
}
