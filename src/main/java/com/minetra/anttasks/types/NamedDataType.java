/*
 * Ant data type base that adds a name attribute, which is unset (null) until given.
 */
package com.minetra.anttasks.types;

/**
 * Base class for ant data types that have a name.
 */
public class NamedDataType extends BasicDataType
{
    private String name;

    public NamedDataType()
    {
	super();
    }

    public String getName()
    {
	return name;
    }

    public void setName(final String name)
    {
	this.name = name;
    }
}
