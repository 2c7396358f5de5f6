/*
 * Static helpers shared by tools that print library children: a display name that falls back to
 * the id, a bracketed list of set option bits, an rwx-style access string for authority values,
 * and FieldPrinter, which builds one tab-separated row of left-padded columns.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Utils class for xDB tool-related operations, shared between different tools
 */
public final class MinetraToolUtils {
	private MinetraToolUtils() {}
	/**
	 * One shared short date-and-time format, used for every date field that FieldPrinter prints.
	 */
	static final DateFormat	DATE_FORMAT	= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	static String getLibraryChildName(final MinetraLibraryChildIf libraryChild) {
		final String result = libraryChild.getName();
		// A child without a name is shown as "id:" followed by its id.
		if (result == null) {
			return "id:" + libraryChild.getId();
		} else {
			return result;
		}
	}

	/**
	 * Accumulates one row in target. Each field is left-justified to at least 20 characters and
	 * followed by a tab; longer values are not cut.
	 */
	static class FieldPrinter {
		private final static String	OUTPUT_FIELD_SEPARATOR	= "\t";
		private final static String	STRING_FORMAT			= "%-20s";
		private static final String	NONE					= "<n/a>";

		StringBuilder target = new StringBuilder();

		/**
		 * A null string prints as <n/a>, so column positions stay aligned.
		 */
		void field(String field) {
			if (field == null) {
				field = NONE;
			}
			target.append(String.format(STRING_FORMAT, field));
			target.append(OUTPUT_FIELD_SEPARATOR);
		}

		void field(final Date date) {
			field(DATE_FORMAT.format(date));
		}

		/**
		 * Removes the trailing tab and mutates target, so call it once, after at least one field.
		 * A second call trims real text, and calling it on an empty row passes a negative length
		 * to setLength, which throws.
		 */
		@Override
		public String toString() {
			//remove the last OUTPUT_FIELD_SEPARATOR
			target.setLength(target.length() - OUTPUT_FIELD_SEPARATOR.length());
			return target.toString();
		}

		void accessString(final int authority) {
			field(getAccessString(authority));
		}

		/**
		 * For example, a collection holding "a" and "b" prints as "[a, b]", and a null collection
		 * prints as <n/a>.
		 */
		void field(final Collection<String> coll) {
			if (coll == null) {
				field(NONE);
			} else {
				field("[" + StringUtil.join(coll, ", ") + "]");
			}
		}
	}

	/**
	 * Checks three option bits in a fixed order. For example, options 257 (256 + 1) gives
	 * [DETACHABLE_LIBRARY, LOCK_WITH_PARENT], and a value with none of these bits gives [].
	 */
	static String getLibraryChildOptionsString(final MinetraLibraryChildIf libraryChild) {
		final ArrayList<String> optionsList = new ArrayList<String>();
		final int options = libraryChild.getOptions();
		if (hasOption(options, 256)) {
			optionsList.add("DETACHABLE_LIBRARY");
		}
		if (hasOption(options, 1)) {
			optionsList.add("LOCK_WITH_PARENT");
		}
		if (hasOption(options, 128)) {
			optionsList.add("CONCURRENT_LIBRARY");
		}

		return optionsList.toString();
	}

	private static boolean hasOption(final int options, final int option) {
		// True only when every bit of option is also set in options.
		return (options & option) == option;
	}

	/**
	 * Only the values 4 through 7 map to a permission string; every other value yields "---". For
	 * example, 6 gives "rw-".
	 */
	static String getAccessString(final int authority) {
		switch (authority) {
		case 4: return "r--";
		case 5: return "r-x";
		case 6: return "rw-";
		case 7: return "rwx";
		default: return "---";
		}
	}

}
