package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;

/**
 * Tree node for an administrator user; it reuses the user node behaviour with its own icon, but
 * with Delete and Properties disabled, as the server never removes the administrator.
 */
public class MinetraAdminUserTreeNode extends MinetraUserTreeNode {

    public MinetraAdminUserTreeNode(MinetraDatabaseTree databaseTree, MinetraUserIf user) {
        super(databaseTree, user);
    }

    @Override
    public String getIconName() {
        return "admin16.png";
    }

    @Override
    protected void changeMenuItems(MinetraSessionIf session, JPopupMenu popupMenu) {
        // The parent builds the menu first, so the Delete and Properties items exist before they
        // are looked up.
        super.changeMenuItems(session, popupMenu);
        AbstractButton absBut;
        absBut = getMenuItemByActionCommand(popupMenu, "Delete");
        if (absBut != null) {
            absBut.setEnabled(false);
        }
        absBut = getMenuItemByActionCommand(popupMenu, "Properties");
        if (absBut != null) {
            absBut.setEnabled(false);
        }
    }

}
