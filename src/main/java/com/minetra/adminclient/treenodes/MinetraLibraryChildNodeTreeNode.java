package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * A {@link com.minetra.adminclient.treenodes.MinetraTreeNode} for a {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 *
 */
public class MinetraLibraryChildNodeTreeNode extends MinetraNodeTreeNode {


    private String name;

    /**
     * Creates a new MinetraLibraryChildNodeTreeNode.
     * @param databaseTree The library tree in which the node is added
     * @param node the node the tree node represents
     */
    public MinetraLibraryChildNodeTreeNode(MinetraDatabaseTree databaseTree, MinetraLibraryChildIf node) {
        super(databaseTree, node);
        // The full path is cached here and not refreshed, so toString keeps the path from
        // construction time.
        this.name = node.getFullPath();
    }

    /**
     * Returns the document object this node is representing.
     *
     * @return the document this node represents.
     */
    MinetraLibraryChildIf getDocument() {
        // The cast relies on the constructor having passed the library child as the user object.
        return (MinetraLibraryChildIf) getUserObject();
    }

    public String toString() {
        return name;
    }

    public void doDelete(MinetraSessionIf session) {
        // Deletion is always refused with an error message, and nothing is removed.
        MinetraMessageDialog.showErrorMessage("You cannot remove root-nodes here");
    }
}
