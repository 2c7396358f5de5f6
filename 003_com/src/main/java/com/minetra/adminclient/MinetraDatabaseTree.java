package com.minetra.adminclient;

import com.minetra.core.interfaces.MinetraFederationIf;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The federation tree of the main window: the federation the admin client is connected to, with
 * its databases below it. The databases are read (as superuser) when the federation is expanded.
 */
public class MinetraDatabaseTree extends JTree {
    private static final long serialVersionUID = 1L;

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Not connected");
    private boolean loaded;

    public MinetraDatabaseTree() {
        setModel(new DefaultTreeModel(root, true));
        setShowsRootHandles(true);
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                if (event.getPath().getLastPathComponent() == root && !loaded) {
                    loadDatabases();
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
    }

    /**
     * Shows the federation with the given bootstrap (or none, when null), its databases not read
     * yet.
     */
    public void setFederation(String bootstrapPath) {
        root.removeAllChildren();
        loaded = false;
        if (bootstrapPath == null) {
            root.setUserObject("Not connected");
            root.setAllowsChildren(false);
        } else {
            root.setUserObject("Federation " + bootstrapPath);
            root.setAllowsChildren(true);
        }
        ((DefaultTreeModel) getModel()).nodeStructureChanged(root);
        // JTree marks a changed root that may have children as expanded without telling the
        // expand listener; collapsed, its first expansion reads the databases.
        collapseRow(0);
    }

    /**
     * Reads the databases of the federation again.
     */
    public void refresh() {
        if (root.getAllowsChildren()) {
            loadDatabases();
            expandRow(0);
        }
    }

    private void loadDatabases() {
        final List<String> names = new ArrayList<String>();
        new MinetraFederationAction() {
            @Override
            public void performAction(MinetraFederationIf federation) {
                for (String name : federation.getDatabaseNames()) {
                    names.add(name);
                }
            }
        };
        root.removeAllChildren();
        for (String name : names) {
            root.add(new DefaultMutableTreeNode(name, false));
        }
        loaded = true;
        ((DefaultTreeModel) getModel()).nodeStructureChanged(root);
    }
}
