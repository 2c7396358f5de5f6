/*
 * Represents a library in the database tree and loads its children a page at a time.
 * setFirstChildShown clamps the start of the page and reloads, showAdjacentPage moves by one page,
 * and loadChildren rebuilds the child nodes and then tells the tree model. Previous and Next
 * expansion nodes are added around the page when there are children before or after it. The menu
 * adds XQuery, parser settings and index cleaning ahead of the base items.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraBaseCleanDialog;
import com.minetra.adminclient.dialogs.MinetraDomBuilderConfigurationDialog;
import com.minetra.adminclient.panes.MinetraXQueryPanel;
import com.minetra.adminclient.services.MinetraResultsPanelManagementServiceIf;
import com.minetra.adminclient.services.MinetraServiceFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.ls.LSParser;

/**
 * Tree node for a library. Its children are shown a page at a time (at most the "Library children
 * shown" option), after a Previous node when earlier children are not shown and before a Next node
 * when later ones are not. Its menu opens an XQuery panel on the library, the settings of the
 * library's parser, and the cleaning of its Lucene index segments.
 */
public class MinetraLibraryTreeNode extends MinetraLibraryChildNodeTreeNode {
    private static final long serialVersionUID = 1L;

    /** The position among the library's children of the first child shown. */
    private int firstChildShown;
    /**
     * Created on the first use of Parser settings and kept, so later dialogs edit the same parser.
     */
    private LSParser parser;

    public MinetraLibraryTreeNode(MinetraDatabaseTree databaseTree, MinetraLibraryIf library) {
        super(databaseTree, library);
        // Allows children, overriding the leaf default of the base node.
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
        // The last page starts where a full page still fits; with 25 children and pages of 10,
        // lastPage is 15, and with fewer than 10 children it is 0.
        int lastPage = Math.max(0, getLibrary().getNumChildren() - getChildrenShown());
        // The start is clamped to 0..lastPage, so a start of 30 gives 15 and a start of -5 gives
        // 0.
        firstChildShown = Math.max(0, Math.min(start, lastPage));
        loadChildren();
    }

    /**
     * Shows the next page of children, or the previous one.
     */
    public void showAdjacentPage(boolean next) {
        // Moving back from 5 by a page of 10 gives -5, which the clamp turns into 0.
        setFirstChildShown(firstChildShown + (next ? getChildrenShown() : -getChildrenShown()));
    }

    @Override
    public void loadChildren() {
        // The child nodes are rebuilt from scratch on each load, so nodes made on earlier loads
        // are dropped.
        removeAllChildren();
        MinetraDatabaseTree databaseTree = getDatabaseTree();
        if (firstChildShown > 0) {
            // The Previous node comes first, and only when earlier children are hidden.
            add(new MinetraExpansionTreeNode(databaseTree, this, false));
        }
        Iterator<? extends MinetraLibraryChildIf> children = getLibrary().getChildren();
        // The children can only be walked in order, so the ones before the page are skipped one by
        // one.
        for (int i = 0; i < firstChildShown && children.hasNext(); i++) {
            children.next();
        }
        for (int i = 0; i < getChildrenShown() && children.hasNext(); i++) {
            MinetraLibraryChildIf child = children.next();
            // The node class depends on the child's kind: libraries and blobs get their own nodes,
            // and any other child gets the generic one.
            if (child instanceof MinetraLibraryIf) {
                add(new MinetraLibraryTreeNode(databaseTree, (MinetraLibraryIf) child));
            } else if (child instanceof MinetraBlobNodeIf) {
                add(new MinetraBlobNodeTreeNode(databaseTree, (MinetraBlobNodeIf) child));
            } else {
                add(new MinetraLibraryChildNodeTreeNode(databaseTree, child));
            }
        }
        // A child still left after the page means later children exist, so a Next node is added.
        if (children.hasNext()) {
            add(new MinetraExpansionTreeNode(databaseTree, this, true));
        }
        ((DefaultTreeModel) databaseTree.getModel()).nodeStructureChanged(this);
    }

    @Override
    protected void getMenuItems(final MinetraSessionIf session, JPopupMenu popupMenu, int category) {
        // The library's own items go into group 0, ahead of Delete.
        if (category == 0) {
            popupMenu.add(new MinetraAction("XQuery...", 120) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void minetraActionPerformed(ActionEvent e) {
                    ((MinetraResultsPanelManagementServiceIf) MinetraServiceFactory.getInstance().getService(
                            MinetraResultsPanelManagementServiceIf.class)).addQueryPanel(new MinetraXQueryPanel(getLibrary()));
                }
            });
            popupMenu.add(new MinetraAction("Parser settings...", 112) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void minetraActionPerformed(ActionEvent e) {
                    if (parser == null) {
                        parser = getLibrary().createLSParser();
                    }
                    new MinetraDomBuilderConfigurationDialog(parser).execute();
                }
            });
            popupMenu.add(new MinetraAction("Clean...", 99) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void minetraActionPerformed(ActionEvent e) {
                    // The title uses the node's text, and the dialog performs the cleaning through
                    // performCleanAction.
                    new MinetraBaseCleanDialog("Clean library " + MinetraLibraryTreeNode.this, session) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        protected Collection<String> performCleanAction() {
                            return getLibrary().cleanLuceneIndexesSegments();
                        }
                    }.execute();
                    // The commit runs after the dialog returns, whatever the user chose in it.
                    getDatabaseTree().commit(MinetraLibraryTreeNode.this);
                }
            });
        }
        // The base class is called for every group, so Delete still reaches the last group.
        super.getMenuItems(session, popupMenu, category);
    }

    private static int getChildrenShown() {
        // The option is read on each call, so a changed value takes effect the next time the
        // children load.
        return AdminProperties.getInt("com.minetra.adminclient.lcShown");
    }
}
