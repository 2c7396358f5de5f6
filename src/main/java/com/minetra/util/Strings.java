/*
 * Static string helpers: joining arrays or iterables with a separator, splitting comma-separated
 * text with trimming, and a shared UTF-8 charset constant.
 */
package com.minetra.util;

import java.nio.charset.Charset;
import java.util.Iterator;

public abstract class Strings
{
    public static final Charset UTF8 = Charset.forName("UTF-8");

    private Strings()
    {
    }

    public static String join(Object[] array, char separator)
    {
        if (array.length == 0)
            return "";

        StringBuilder result = new StringBuilder();

        for (Object object : array)
        {
            result.append(object);
            result.append(separator);
        }

        // Drops the separator appended after the last element; for example, {a, b} with ',' builds
        // "a,b," and becomes "a,b".
        result.setLength(result.length() - 1);

        return result.toString();
    }

    public static String join(Iterable<?> coll, String separator)
    {
        Iterator<?> it = coll.iterator();
        StringBuilder result = new StringBuilder();
        while (it.hasNext())
        {
            String part = it.next().toString();
            result.append(part);
            // The separator goes only between parts, so an empty iterable gives "".
            if (it.hasNext())
                result.append(separator);
        }
        return result.toString();
    }

    public static String[] splitTrim(String commaSeparatedValues)
    {
        // split drops trailing empty pieces, so " a, b ,," gives {"a", "b"}, while an empty middle
        // piece stays as "".
        String[] separate = commaSeparatedValues.split(",");
        for (int i = 0; i < separate.length; i++)
            separate[i] = separate[i].trim();
        return separate;
    }
}
