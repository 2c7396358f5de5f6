package com.minetra.adminclient.dialogs;

/**
 * The index dialogs of the admin client.
 */
public final class MinetraIndexDialog {

    /**
     * What an index dialog is opened for. When sub-paths are added to an existing index, its
     * configured sub-paths may not be removed.
     */
    public enum IndexDialogType {
        ADD_SUBPATHS_TO_INDEX
    }

    private MinetraIndexDialog() {
    }
}
