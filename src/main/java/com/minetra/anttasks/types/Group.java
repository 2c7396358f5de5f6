/*
 * Named Ant data type collecting nested users in declaration order; getUsers returns the live
 * vector.
 */
package com.minetra.anttasks.types;

import java.util.Vector;

public class Group extends NamedDataType
{
    private Vector<User> users = new Vector<User>();

    public void addUser(final User user)
    {
	users.add(user);
    }

    public final Vector<User> getUsers()
    {
	return users;
    }
}
