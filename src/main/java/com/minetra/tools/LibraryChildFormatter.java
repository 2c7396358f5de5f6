/*
 * Static helpers that turn library children into text for listings. They give a display name that
 * falls back to the id, a bracketed list of option names and an rwx-style access string. TableRow
 * builds one tab-separated line of fixed-width columns.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.Strings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class LibraryChildFormatter {

    private LibraryChildFormatter() {
    }

    static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * A child with no name shows as "id:" followed by its id, for example "id:42".
     */
    static String nameOrId(MinetraLibraryChildIf libraryChild) {
        String result = libraryChild.getName();
        if (result == null) {
            return "id:" + libraryChild.getId();
        }
        return result;
    }

    static class TableRow {
        private static final String TAB = "\t";
        private static final String COLUMN_FORMAT = "%-20s";
        private static final String NONE = "<n/a>";
        private final StringBuilder buffer = new StringBuilder();

        void appendColumn(String field) {
            // Each value is left-justified and padded to at least 20 characters, while longer
            // values are kept whole; null prints as "<n/a>".
            buffer.append(String.format(COLUMN_FORMAT, (field == null) ? NONE : field));
            buffer.append(TAB);
        }

        void appendDate(Date date) {
            appendColumn(DATE_FORMAT.format(date));
        }

        @Override
        public String toString() {
            // Drops the tab after the last column. Each call shortens the buffer again, so it is
            // used once per row and needs at least one column appended first.
            buffer.setLength(buffer.length() - TAB.length());
            return buffer.toString();
        }

        void appendAccess(int authority) {
            appendColumn(LibraryChildFormatter.getAccessString(authority));
        }

        void appendList(Collection<String> coll) {
            if (coll == null) {
                appendColumn(NONE);
            } else {
                appendColumn("[" + Strings.join(coll, ", ") + "]");
            }
        }
    }

    static String describeOptions(MinetraLibraryChildIf libraryChild) {
        ArrayList<String> optionsList = new ArrayList<String>();
        int options = libraryChild.getOptions();
        if (hasOption(options, MinetraLibraryIf.DETACHABLE_LIBRARY)) {
            optionsList.add("DETACHABLE_LIBRARY");
        }
        if (hasOption(options, MinetraLibraryIf.LOCK_WITH_PARENT)) {
            optionsList.add("LOCK_WITH_PARENT");
        }
        if (hasOption(options, MinetraLibraryIf.CONCURRENT_LIBRARY)) {
            optionsList.add("CONCURRENT_LIBRARY");
        }
        // Gives "[]" when no flag is set, or for example "[DETACHABLE_LIBRARY,
        // CONCURRENT_LIBRARY]", always in this fixed order.
        return optionsList.toString();
    }

    private static boolean hasOption(int options, int option) {
        // Every bit of option must be set in options for the option to count.
        return ((options & option) == option);
    }

    static String getAccessString(int authority) {
        // Only the values 4 to 7 get a pattern, for example 6 gives "rw-"; anything else,
        // including 2, gives "---".
        switch (authority) {
        case 4:
            return "r--";
        case 5:
            return "r-x";
        case 6:
            return "rw-";
        case 7:
            return "rwx";
        default:
            return "---";
        }
    }

}
