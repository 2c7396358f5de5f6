/*
 * Combines lookup by name, iteration, and adding and removing users; getUser returns null for a
 * name that has no user.
 */
package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * The users of a database.
 *
 * <dl><dt><b>See also:</b></dt>
 *     <dd>{@link MinetraDatabaseIf#getUserList}</dd>
 * </dl>
 */
public interface MinetraUserListIf extends MinetraObjectIf, Iterable<MinetraUserIf> {

    /**
     * @return the session this user list was obtained in
     */
    public MinetraSessionIf getSession();

    /**
     * @return the user with this name, or null if there is none
     */
    public MinetraUserIf getUser(String name);

    /**
     * Narrows Iterable's iterator to MinetraUserIf, so a for-each loop over the list yields users.
     */
    @Override
    public Iterator<MinetraUserIf> iterator();

    /**
     * Adds a user with the given name and password.
     *
     * @return the new user
     */
    public MinetraUserIf addUser(String name, String password);

    public void removeUser(MinetraUserIf user);

    public boolean hasUser(String name);

    public int size();
}
