/*
 * Ant data type for a user: a name plus a password, each null until set.
 */
package com.minetra.anttasks.types;

/**
 * A user given by name and password, as nested element of user and group tasks.
 */
public class User extends NamedDataType
{
    private String password;

    public User()
    {
	super();
    }

    public String getPassword()
    {
	return password;
    }

    public void setPassword(final String password)
    {
	this.password = password;
    }
}
