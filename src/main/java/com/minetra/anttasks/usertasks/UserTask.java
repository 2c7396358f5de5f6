package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.User;

import java.util.Vector;

/**
 * Base for tasks that take nested user elements. The users vector is the list NamedTask consults.
 */
public abstract class UserTask extends NamedTask {

    private Vector<User> users = new Vector<User>();

    /**
     * This is the user element that this BuildTask has added to it. It can
     * contain nested elements that describe new elements to add to object.
     *
     * @param user New configured user.
     */
    public void addUser(User user) {
        // Ant calls this once per nested user element, in document order.
        getUserGroups().add(user);
    }

    @Override
    protected final Vector<User> getUserGroups() {
        return users;
    }
}
