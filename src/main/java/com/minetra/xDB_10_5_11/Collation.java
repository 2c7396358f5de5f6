package com.minetra.xDB_10_5_11;

import java.util.Comparator;

/**
 * Base class for collations, which can perform several operations on strings, using a certain collation.
 * 
 */
public abstract class Collation implements Comparator<String> {

	/**
	 * Compares the <code>arg0</code> and <code>arg1</code> strings, using this collation. The compare method
	 * should behave like the String#compareTo(String) method, but using the collation.
	 */
	@Override
	public abstract int compare(String arg0, String arg1);

	/**
	 * Tests if the <code>arg0</code> and <code>arg1</code> strings are equals in this collation. The equals
	 * method should behave like the String#equals(Object) method, but using the collation.
	 */
	public abstract boolean equals(String arg0, String arg1);

	/**
	 * Test if the <code>str</code> string contains the <code>match</code> string. The equivalent java
	 * method is String#indexOf(String), taking into account that that method does not use the special
	 * collation equality defined in the collation rules.
	 */
	public abstract boolean contains(String str, String match);

	/**
	 * Test if the <code>str</code> string ends with the <code>match</code> string. The equivalent java
	 * method is String#endsWith(String), taking into account that that method does not use the special
	 * collation equality defined in the collation rules.
	 */
	public abstract boolean endsWith(String str, String match);

	/**
	 * Test if the <code>str</code> string starts with the <code>match</code> string. The equivalent java
	 * method is String#startsWith(String), taking into account that that method does not use special
	 * collation equality defined in the collation rules.
	 */
	public abstract boolean startsWith(String str, String match);

	/**
	 * Get part of the <code>str</code> string that occurs before the <code>match</code> string.
	 */
	public abstract String substringBefore(String str, String match);

	/**
	 * Get part of the <code>str</code> string that occurs after the <code>match</code> string.
	 */
	public abstract String substringAfter(String str, String match);
}
