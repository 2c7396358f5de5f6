/*
 * A RegularNamebase built with null and 0, whose lookups use a list instead. getOrMaybeSet gives a
 * name's index in the list, adding the name when asked, and get maps an index back to its name.
 */
package com.minetra.dom.namebase;

import java.util.ArrayList;
import java.util.List;

/**
 * A namebase held in a list rather than in pages, for tests of code that only maps names to
 * codes: a name's code is its index, given in the order the names are first asked for.
 */
public final class ListNamebase {

    private ListNamebase() {
    }

    public static Namebase create() {
        final List<String> names = new ArrayList<String>();
        return new RegularNamebase(null, 0) {
            int getOrMaybeSet(String name, boolean maybeSet) {
                // A null name always gets -1, which is kept apart from -2 for an unknown name.
                if (name == null) {
                    return -1;
                }
                // A linear search, so the cost grows with the number of names.
                int code = names.indexOf(name);
                if (code < 0 && maybeSet) {
                    names.add(name);
                    code = names.size() - 1;
                }
                // A name that is not found, when adding is not allowed, gives -2.
                return code < 0 ? -2 : code;
            }

            public String get(int code) {
                // Negative codes give null. A code at or above the list size makes ArrayList throw
                // IndexOutOfBoundsException.
                return code < 0 ? null : names.get(code);
            }
        };
    }
}
