/*
 * Refers to a user by name within a session and looks up its element in the database's user list
 * on every getElement call, so it holds no element of its own. Changes to that element in the
 * document are seen on the next access. Administrator status is decided by the name alone.
 */
package com.minetra.kernel.authority;

import com.minetra.dom.DomElement;
import com.minetra.kernel.Session;

/**
 * This class represents a user. It is identified by a unique user id and a
 * unique user name. A user can be in multiple groups.
 *
 *
 * @see UserList
 * @see GroupList
 * @see Group
 * @minetra.level internal
 */
public final class UserByName extends User {

    private final Session session;
    private final String name;

    public UserByName(final Session session, final String name) {
        this.session = session;
        this.name = name;
    }

    /**
     * Get the session associated with this user.
     *
     * @return the session associated with this user.
     */
    @Override
    public Session getSession() {
        return session;
    }

    /**
     * Get the unique name of this user
     *
     * @return the unique name of this user.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    DomElement getElement() {
        // A fresh lookup on each call, so every inherited method that reads the element pays for
        // it.
        return getSession().getDatabase().getUserListInternal().getUserElementByName(name);
    }

    @Override
    public boolean isAdministrator() {
        // Unlike UserByElement, which tests for id 0, this compares the name with a fixed string,
        // case-sensitively.
        final String adminName = "Administrator";
        if (name != null && name.equals(adminName)) {
            return true;
        }
        return false;
    }

}
