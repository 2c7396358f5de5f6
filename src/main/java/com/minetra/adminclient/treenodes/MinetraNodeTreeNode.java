/*
 * Represents a database node in the tree. Its menu builds one submenu for each multi-path index on
 * the node: one item adds sub-paths and commits, and the other opens a merge task dialog. Blobs
 * get no index submenus, and other index kinds are left out. The base class adds Delete
 * afterwards.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraIndexDialog;
import com.minetra.adminclient.dialogs.MinetraRunIndexMergeTaskDialog;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * A tree node for a node of a database (a library child); its menu has a submenu for each of its
 * multi-path indexes, to add sub-paths to the index and to run a merge task on it (a blob has no
 * index list).
 */
public abstract class MinetraNodeTreeNode extends MinetraExtendedTreeNode {
    private static final long serialVersionUID = 1L;

    protected MinetraNodeTreeNode(MinetraDatabaseTree databaseTree, MinetraLibraryChildIf node) {
        super(databaseTree, node);
    }

    @Override
    public String getIconName() {
        // Nodes show a document image unless a subclass names another.
        return "document16.png";
    }

    @Override
    protected void getMenuItems(MinetraSessionIf session, JPopupMenu popupMenu, int category) {
        // Blobs are skipped here, so getIndexList is never called on them.
        if (category == 0 && !(getUserObject() instanceof MinetraBlobNodeIf)) {
            Iterator<? extends MinetraIndexIf> indexes = ((MinetraLibraryChildIf) getUserObject()).getIndexList().iterator();
            while (indexes.hasNext()) {
                MinetraIndexIf index = indexes.next();
                // Only multi-path indexes get a submenu; other indexes on the list do not appear.
                if (index instanceof MinetraMultiPathIndexIf) {
                    popupMenu.add(getIndexMenu(session, (MinetraMultiPathIndexIf) index));
                }
            }
        }
        super.getMenuItems(session, popupMenu, category);
    }

    private JMenu getIndexMenu(final MinetraSessionIf session, final MinetraMultiPathIndexIf index) {
        // The submenu is titled with the index name, as in "Index byTitle" for an index named
        // byTitle.
        JMenu menu = new JMenu("Index " + index.getName());
        menu.add(new MinetraAction("Add sub-paths...", 97) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void minetraActionPerformed(ActionEvent e) {
                // Commits only when the dialog returns 0; any other result leaves the transaction
                // uncommitted.
                if (new MinetraIndexDialog(index).execute() == 0) {
                    getDatabaseTree().commit(MinetraNodeTreeNode.this);
                }
            }
        });
        menu.add(new MinetraAction("Run merge task...", 114) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void minetraActionPerformed(ActionEvent e) {
                // Nothing is committed after the merge task dialog.
                new MinetraRunIndexMergeTaskDialog(session, index).execute();
            }
        });
        return menu;
    }
}
