package com.minetra.util;

import java.util.Iterator;

/**
 * Helper methods for joining items using a separator.
 */
public abstract class Joiner {

    private Joiner() {
        // Can't create
    }

    /**
     * @return string constructed from the strings of the array, separated by the separator
     */
    public static String join(Object[] array, char separator) {
        if (array.length == 0)
            return "";
        
        StringBuilder result = new StringBuilder();
        for (Object object : array) {
            result.append(object).append(separator);
        }
        // Drop the trailing separator; the empty case returned earlier, so there is always one to
        // drop. {"a", "b"} with ',' gives "a,b," and then "a,b".
        result.setLength(result.length() - 1);
        return result.toString();
    }

    /**
     * @return string constructed from the strings of the collection elements, separated by the separator
     */
    public static String join(Iterable<?> coll, String separator) {
        final Iterator<?> it = coll.iterator();
        final StringBuilder result = new StringBuilder();
        while (it.hasNext()) {
            // A null element throws NullPointerException here, whereas the array version appends
            // "null".
            final String part = it.next().toString();
            result.append(part);
            if (it.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }
}
