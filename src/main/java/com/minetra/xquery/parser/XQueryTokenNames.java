/*
 * Exposes the generated parser's token name table through a class that cannot be instantiated.
 */
package com.minetra.xquery.parser;

/**
 * The names of the XQuery grammar's token types, indexed by type: the table the generated
 * XQueryParser carries. Index -1 (EOF) is not in it.
 */
public final class XQueryTokenNames {

    public static final String[] tokenNames = XQueryParser.tokenNames;

    private XQueryTokenNames() {
    }
}
