package com.minetra.query.interfaces;

import com.minetra.xquery.parser.pretty.PrettyPrinter;

import java.util.Map;

/**
 * Class that supports formatting/pretty printing of XQueries.
 *
 */
public final class XQueryPrettyPrinter {
    /**
     * No instances; formatQuery is static.
     */
    private XQueryPrettyPrinter() {
    }

    /**
     * The possible options for the pretty printer which can be passed to the formatQuery() method.
     */
    public enum FormatterOption {
        /** Output HTML tags to enable syntax highlighting in a web page */
        HTML_TAGS(true),
        /** Break lines when the length exceeds this number */
        MAX_LINE_LENGTH(100);

        /**
         * Typed as Object because the defaults differ in kind: HTML_TAGS boxes to Boolean true,
         * MAX_LINE_LENGTH to Integer 100.
         */
        private final Object defaultValue;

        FormatterOption(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * The default value of this option.
         */
        public Object getDefault() {
            return defaultValue;
        }
    }


    /**
     * Formats the given query, using the given map of parameters.
     *
     * @param query  The query
     * @param params The parameters for the formatter
     * @return The formatted query
     */
    public static String formatQuery(final String query, final Map<FormatterOption, ? extends Object> params) {
        // The map is passed to PrettyPrinter exactly as given.
        return PrettyPrinter.format(query, params);
    }
}
