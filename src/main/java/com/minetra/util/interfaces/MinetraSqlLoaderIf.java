/*
 * Declares one overloaded operation that builds a new DOM document from tabular data. The data is
 * either an SQL select run over a JDBC connection described by driver class, user, password and
 * URL, or a delimited file described by separator, escape and enclose characters. Each overload in
 * a group adds parameters to the one before it. The last ones add column names, ignored columns
 * and attribute columns, which the replacing loaders take through setColumnNames, setIgnoreColumns
 * and setColumn2Attribute.
 */
package com.minetra.util.interfaces;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Loads the rows of an SQL select or of a CSV file into a new document made by docCreator.
 * headerOpt 0 keeps the header row, 1 ignores it.
 *
 * @deprecated replaced by {@link MinetraSQLDataLoaderIf} and {@link MinetraCSVFileLoaderIf}
 */
@Deprecated
public interface MinetraSqlLoaderIf {

    /**
     * Shortest SQL form: only the connection and the select are given.
     */
    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
            String url, String select);

    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
            String url, String select, String documentName, int headerOpt);

    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
            String url, String select, String documentName, int headerOpt, String rowElementName);

    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
            String url, String select, String documentName, int headerOpt, String rowElementName,
            String[] colElementNames, boolean[] colIgnore);

    /**
     * Longest SQL form, and the only SQL form that takes col2Attr.
     */
    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
            String url, String select, String documentName, int headerOpt, String rowElementName,
            String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr);

    /**
     * Shortest file form. headersIncl says whether the first line holds column names, separately
     * from headerOpt, which decides whether that header is kept.
     */
    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
            char enclose, boolean headersIncl, String documentName);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
            char enclose, boolean headersIncl, String documentName, int headerOpt);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
            char enclose, boolean headersIncl, String documentName, int headerOpt, String rowElementName);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
            char enclose, boolean headersIncl, String documentName, int headerOpt, String rowElementName,
            String[] colElementNames, boolean[] colIgnore);

    /**
     * Longest file form, mirroring the longest SQL form after the file settings.
     */
    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
            char enclose, boolean headersIncl, String documentName, int headerOpt, String rowElementName,
            String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr);
}
