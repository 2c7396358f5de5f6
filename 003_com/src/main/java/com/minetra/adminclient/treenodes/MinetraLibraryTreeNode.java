package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree node for a library. Its children are shown a page at a time (at most the "Library children
 * shown" option), after a Previous node when earlier children are not shown and before a Next node
 * when later ones are not.
 */
public class MinetraLibraryTreeNode extends MinetraLibraryChildNodeTreeNode {
    private static final long serialVersionUID = 1L;

    /** The position among the library's children of the first child shown. */
    private int firstChildShown;

    public MinetraLibraryTreeNode(MinetraDatabaseTree databaseTree, MinetraLibraryIf library) {
        super(databaseTree, library);
        setAllowsChildren(true);
    }

    MinetraLibraryIf getLibrary() {
        return (MinetraLibraryIf) getUserObject();
    }

    @Override
    public String getIconName() {
        return "folder16.png";
    }

    public int getFirstChildShown() {
        return firstChildShown;
    }

    /**
     * Shows the children from the given position on; a position past the last page shows the last
     * page.
     */
    public void setFirstChildShown(int start) {
        int lastPage = Math.max(0, getLibrary().getNumChildren() - getChildrenShown());
        firstChildShown = Math.max(0, Math.min(start, lastPage));
        loadChildren();
    }

    /**
     * Shows the next page of children, or the previous one.
     */
    public void expandChildrenShown(boolean next) {
        setFirstChildShown(firstChildShown + (next ? getChildrenShown() : -getChildrenShown()));
    }

    @Override
    public void loadChildren() {
        removeAllChildren();
        MinetraDatabaseTree databaseTree = getDatabaseTree();
        if (firstChildShown > 0) {
            add(new MinetraExpansionTreeNode(databaseTree, this, false));
        }
        Iterator<? extends MinetraLibraryChildIf> children = getLibrary().getChildren();
        for (int i = 0; i < firstChildShown && children.hasNext(); i++) {
            children.next();
        }
        for (int i = 0; i < getChildrenShown() && children.hasNext(); i++) {
            MinetraLibraryChildIf child = children.next();
            if (child instanceof MinetraLibraryIf) {
                add(new MinetraLibraryTreeNode(databaseTree, (MinetraLibraryIf) child));
            } else if (child instanceof MinetraBlobNodeIf) {
                add(new MinetraBlobNodeTreeNode(databaseTree, (MinetraBlobNodeIf) child));
            } else {
                add(new MinetraLibraryChildNodeTreeNode(databaseTree, child));
            }
        }
        if (children.hasNext()) {
            add(new MinetraExpansionTreeNode(databaseTree, this, true));
        }
        ((DefaultTreeModel) databaseTree.getModel()).nodeStructureChanged(this);
    }

    private static int getChildrenShown() {
        return AdminProperties.getInt("com.minetra.adminclient.lcShown");
    }
}
