package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * A tree node for a node of a database (a library child).
 */
public abstract class MinetraNodeTreeNode extends MinetraExtendedTreeNode {
    private static final long serialVersionUID = 1L;

    protected MinetraNodeTreeNode(MinetraDatabaseTree databaseTree, MinetraLibraryChildIf node) {
        super(databaseTree, node);
    }

    @Override
    public String getIconName() {
        return "document16.png";
    }
}
