/*
 * Provides the common behaviour of every database tree node: its name, its icon, loading of
 * children on expand, double-click handling and deletion. getPopupMenu asks getMenuItems for each
 * menu group in turn, puts separators between non-empty groups, and then lets changeMenuItems
 * adjust the finished menu. Subclasses override getMenuItems to add their items and then call the
 * base method, which adds Delete to the last group. The node holds the database tree it belongs
 * to, which subclasses use to commit changes and refresh the model.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base of the nodes of the database tree: a node is shown with its name and icon, is a leaf unless
 * it allows children, reads its children when it is expanded, and has a popup menu built group by group (category) by
 * {@link #getMenuItems}, a separator between the groups, then adjusted by {@link #changeMenuItems}.
 * The first group holds the node's own items; the last one Delete, which a deletable node offers.
 */
public abstract class MinetraExtendedTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;

    /**
     * Group 0 holds the node's own items and group 1 holds Delete, so a subclass that adds items
     * must choose one of these two numbers.
     */
    private static final int MENU_CATEGORIES = 2;

    private final MinetraDatabaseTree databaseTree;
    /**
     * True by default, so every node offers Delete unless it is switched off.
     */
    private boolean deletable = true;

    protected MinetraExtendedTreeNode(MinetraDatabaseTree databaseTree, Object userObject) {
        // Created not allowing children, so a node is a leaf until a subclass allows children.
        super(userObject, false);
        this.databaseTree = databaseTree;
    }

    public MinetraDatabaseTree getDatabaseTree() {
        return databaseTree;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    /**
     * The text shown for the node.
     */
    public String getName() {
        return toString();
    }

    /**
     * The image shown before the name (see MinetraResourceFactory).
     */
    public abstract String getIconName();

    /**
     * Runs when the node is double-clicked; by default nothing beyond the tree's own expanding or
     * collapsing.
     */
    public void performDoubleClick() {
    }

    /**
     * Reads the node's children again; called each time the node is expanded. A node without
     * children of its own has nothing to read.
     */
    public void loadChildren() {
    }

    /**
     * The popup menu of the node.
     *
     * @param session the session of the node's database, null outside a database
     */
    public JPopupMenu getPopupMenu(MinetraSessionIf session) {
        JPopupMenu popupMenu = new JPopupMenu();
        for (int category = 0; category < MENU_CATEGORIES; category++) {
            // Notes how many components the menu already has, so the new group's items can be told
            // apart from the earlier ones.
            int count = popupMenu.getComponentCount();
            getMenuItems(session, popupMenu, category);
            // A separator is inserted only when both an earlier group and this group added
            // something; if group 0 adds 3 items and group 1 adds Delete, the separator goes in at
            // index 3, and an empty group adds none.
            if (count > 0 && popupMenu.getComponentCount() > count) {
                popupMenu.insert(new JPopupMenu.Separator(), count);
            }
        }
        // Runs after every group is in place, so it can find and change items from any group.
        changeMenuItems(session, popupMenu);
        return popupMenu;
    }

    /**
     * Adds the items of the given group to the menu; subclasses add their own and call this.
     */
    protected void getMenuItems(final MinetraSessionIf session, JPopupMenu popupMenu, int category) {
        // Delete belongs only to the last group, and only deletable nodes get it.
        if (category == MENU_CATEGORIES - 1 && deletable) {
            popupMenu.add(new JMenuItem(new MinetraAction("Delete", 100) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void minetraActionPerformed(ActionEvent e) {
                    doDelete(session);
                }
            }));
        }
    }

    /**
     * Adjusts the items of the finished menu (enables or disables them); nothing by default.
     */
    protected void changeMenuItems(MinetraSessionIf session, JPopupMenu popupMenu) {
    }

    /**
     * @return the item of the menu with the given action command, or null
     */
    protected AbstractButton getMenuItemByActionCommand(JPopupMenu popupMenu, String actionCommand) {
        for (Component component : popupMenu.getComponents()) {
            // The command must not be null; only the top-level components are searched, so a
            // submenu can match but the items inside it never do.
            if (component instanceof AbstractButton && actionCommand.equals(((AbstractButton) component).getActionCommand())) {
                return (AbstractButton) component;
            }
        }
        return null;
    }

    /**
     * Deletes what the node stands for (Delete of a deletable node); nodes that can be deleted
     * override this.
     */
    public void doDelete(MinetraSessionIf session) {
    }
}
