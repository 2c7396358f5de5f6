package com.minetra.xquery.parser;

import javax.xml.namespace.QName;

/**
 * Pojo to use as a key for a functionname and the amount of argument variables.
 * 
 *
 */
public final class FunctionIdentifier
{

	private final QName name;
	private final int argc;

	/**
	 * Constructor 
	 * @param name
	 * @param argc
	 */
	public FunctionIdentifier(final QName name, final int argc)
	{
		this.name = name;
		this.argc = argc;
	}

	/**
	 * The hash combines arity and name. For argc 2 the partial value is 31 * 1 + 2 = 33, and the
	 * result is 33 * 31 + name.hashCode(). name must not be null.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + argc;
		result = prime * result + name.hashCode();
		return result;
	}

	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equal only to the exact same class, and only when both the name and the arity match.
		if (getClass() != obj.getClass())
			return false;
		final FunctionIdentifier other = (FunctionIdentifier) obj;
		return argc == other.argc && name.equals(other.name);
	}

	public String toString()
	{
		// A name without namespace, local part "f", with argc 2 prints as "f/2".
		return name.toString() + "/" + argc;
	}

	public QName getQName()
	{
		return name;
	}

	public int getArgc()
	{
		return argc;
	}
}
