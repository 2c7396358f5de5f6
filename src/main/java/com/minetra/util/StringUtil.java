package com.minetra.util;

import java.util.Iterator;

/**
 * Utility class for working with Strings only in clauses where the String
 * functionality of the JDK is insufficient.
 */
public abstract class StringUtil {

	// do not allow instances
	private StringUtil() {
	}

	/**
	 * Returns a list of (string representations of) objects, separated by a
	 * specified separating character.
	 * 
	 * @param array
	 *            The array of objects to join, should have a suitable
	 *            toString() method implementation
	 * @param separator
	 *            The separator character to use
	 * @return The list of elements joined together with the separator character
	 */
	public static String join(Object[] array, char separator) {
		// An empty array returns "" here, which also keeps the setLength call below from going to
		// a length of -1.
		if (array.length == 0)
			return "";
		StringBuilder result = new StringBuilder();
		for (Object object : array) {
			// append(Object) writes "null" for a null element instead of throwing.
			result.append(object); // use append instead toString
			result.append(separator);
		}
		// Drops the separator appended after the last element; e.g. {a, b} with ',' builds "a,b,"
		// and trims it to "a,b".
		result.setLength(result.length() - 1);
		return result.toString();
	}

	/**
	 * Returns a list of objects, separated by a specified separating string.
	 * 
	 * @param coll
	 *            The Iterable of objects for which toString() will be called
	 * @param separator
	 *            The separator String to use
	 * @return The list of elements joined together with the separator character
	 */
	public static String join(Iterable<?> coll, String separator) {
		Iterator<?> it = coll.iterator();
		StringBuilder result = new StringBuilder();
		while (it.hasNext()) {
			String part = it.next().toString();
			result.append(part);
			// The separator goes only between elements, so an empty Iterable yields "".
			if (it.hasNext())
				result.append(separator);
		}
		return result.toString();
	}
}
