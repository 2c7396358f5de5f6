/*
 * Tree node for a blob node of the library. It keeps all behaviour of the library child node
 * parent and only supplies its own icon name.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;

public class MinetraBlobNodeTreeNode extends MinetraLibraryChildNodeTreeNode {

    public MinetraBlobNodeTreeNode(MinetraDatabaseTree databaseTree, MinetraBlobNodeIf node) {
        super(databaseTree, node);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public methods.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public String getIconName() {
        // A fixed name, so every blob node shows the same icon.
        return "blob16.png";
    }

}
