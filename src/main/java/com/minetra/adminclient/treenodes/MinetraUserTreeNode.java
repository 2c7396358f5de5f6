/*
 * Represents a database user in the tree, shown by the user's name with a user icon. Deleting asks
 * for confirmation, removes the user from the session database's user list and commits.
 */
package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraDialog;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

/**
 * Tree node for a user of a database; Delete removes the user from the database.
 */
public class MinetraUserTreeNode extends MinetraExtendedTreeNode {
    private static final long serialVersionUID = 1L;

    public MinetraUserTreeNode(MinetraDatabaseTree databaseTree, MinetraUserIf user) {
        super(databaseTree, user);
    }

    MinetraUserIf getUser() {
        return (MinetraUserIf) getUserObject();
    }

    @Override
    public String getName() {
        return getUser().getName();
    }

    @Override
    public String getIconName() {
        return "user16.png";
    }

    @Override
    public void doDelete(MinetraSessionIf session) {
        // Nothing changes when the confirmation is declined.
        if (MinetraDialog.showConfirmation(getDatabaseTree(), "Delete user " + getName() + "?")) {
            session.getDatabase().getUserList().removeUser(getUser());
            // The commit comes after the removal, so the removal is saved in the same step.
            getDatabaseTree().commit(this);
        }
    }
}
