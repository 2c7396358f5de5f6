package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.MinetraException;

import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * Superclass of all tasks that add or delete Users to or from the database.
 *
 * @see AddUser
 * @see AddGroup
 * @see DeleteUser
 * @see DeleteGroup
 */
public abstract class NamedTask extends MinetraTask {

    private String name;
    /**
     * Defaults to true, so errors stop the build unless turned off.
     */
    private boolean failonerror = true;

    public String getName() {
        return name;
    }

    /**
     * Set the name of the new user.
     *
     * @param name
     */
    public void setName(String name) {
        // Refuses the attribute once nested elements have been added.
        if (!getUserGroups().isEmpty()) {
            throw new BuildException("Don't use name attribute in combination with nested types");
        }
        this.name = name;
    }

    @Override
    public boolean isFailonError() {
        return failonerror;
    }

    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    protected abstract Vector<?> getUserGroups();

    /**
     * Creates the user if the name is free, then returns the user with that name, whether new or
     * existing.
     */
    protected final MinetraUserIf addDatabaseUser(String userName, String userPassword) {
        require(userName, "name");
        require(userPassword, "password");
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        String[] text = new String[]{getResource("USER"), userName, getResource("DATABASE"), db.getName()};
        MinetraUserListIf list = db.getUserList();
        try {
            if (list.getUser(userName) == null) {
                list.addUser(userName, userPassword);
                log(20002, text);
            } else if (isFailonError()) {
                handleError(20008, text);
            }
        } catch (MinetraException e) {
            // Error code 106 gets the same message as an existing name. Any other MinetraException
            // propagates unchanged.
            if (e.getErrorCode() == MinetraException.NAME_ALREADY_EXISTS) {
                handleError(20008, text);
            } else {
                throw e;
            }
        }

        // Looked up again rather than taken from addUser, so the existing user is returned as
        // well.
        return list.getUser(userName);
    }
}
