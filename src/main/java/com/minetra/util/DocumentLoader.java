package com.minetra.util;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * An utility class containing methods which load data from SQL data sources or
 * CSV files and convert it to a DOM document.
 */
@Deprecated
public class DocumentLoader implements MinetraSqlLoaderIf {
    /**
     * Root element name used when the caller passes null or an empty name.
     */
    protected static final String DEFAULT_DOCUMENT_NAME = "document";

    // /////////////////////////////////////////////////////////////////
    // Methods shared by the SQL and CSV loaders
    // /////////////////////////////////////////////////////////////////

    /**
     * Creates and returns a new target document.
     * 
     * @param documentName
     *            the name for the new document element
     * @return the new document
     */
    private Document createDocument(DOMImplementation docCreator,
            String documentName) {
        Document doc;
        String docElem;

        // Both null and "" fall back to DEFAULT_DOCUMENT_NAME.
        docElem = documentName == null || documentName.equals("") ? DEFAULT_DOCUMENT_NAME
                : documentName;

        // The new document already has its root element. Loaders append their rows under it.
        doc = docCreator.createDocument("",
                docElem, null);

        return doc;
    }

    // /////////////////////////////////////////////////////////////////
    // Methods which are exclusively SQL-specific
    // /////////////////////////////////////////////////////////////////

    /**
     * Creates a new SqlDataLoader instance
     * 
     * @param jdbcdriver
     *            the JDBC driver class name of the SQL driver to be used to
     *            connect to the data source
     * @param user
     *            the database user account
     * @param password
     *            the password for the specified user account
     * @param url
     *            the URL to the SQL database
     * @return the new SqlDataLoader instance
     */
    private SqlDataLoader createSqlLoader(String jdbcdriver, String user,
            String password, String url) {
        SqlDataLoader loader = new SqlDataLoader(user, password, url);
        // The given driver name always replaces the loader's default, even when it is null.
        loader.setDriver(jdbcdriver);

        return loader;
    }

    /**
     * Loads SQL data into a new document.
     * 
     * Creates a new document using the creator specified and uses the
     * specified SqlDataLoader to load SQL data into it.
     * 
     * @param loader
     *            the SqlDataLoader that will be used to load the data.
     * @param docCreator
     *            used to create the new document
     * @param documentName
     *            the name for the new document element
     * @param select
     *            the <code>SELECT</code> statement that queries the data
     */
    private Document loadSqlInto(SqlDataLoader loader,
            DOMImplementation docCreator, String documentName, String select) {
        Document doc;
        doc = createDocument(docCreator, documentName);
        // Must precede loadSQLData, which throws when the target document or element is unset.
        // Rows become children of the root element.
        loader.setTargetDocument(doc, doc.getDocumentElement());

        // Connection, query and row building all happen in this call. Failures surface as
        // MinetraException.
        loader.loadSQLData(select);

        return doc;
    }

    // /////////////////////////////////////////////////////////////////
    // Methods which are exclusively CSV-specific
    // /////////////////////////////////////////////////////////////////

    /**
     * Create a new CsvDataLoader instance.
     * 
     * @param filename
     *            the name of the file to load
     * @return the new CsvDataLoader instance
     * 
     * @throws MinetraException
     *             when the file is not found
     */
    private CsvDataLoader openCsvLoader(String filename) {
        FileInputStream input;
        try {
            // The stream is handed to the CsvDataLoader and not closed here.
            input = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            // Only the filename is reported with code 902; the FileNotFoundException is not passed
            // on.
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, filename);
        }

        // The file is opened before any document is created, so a missing file fails without
        // building one.
        CsvDataLoader loader = new CsvDataLoader(input);

        return loader;
    }

    /**
     * Loads CSV data into a new document.
     * 
     * Creates a new document using the creator specified and uses the
     * specified CsvDataLoader to load CSV data into it.
     * 
     * @param loader
     *            the CsvDataLoader that will be used to load the data.
     * @param docCreator
     *            used to create the new document
     * @param documentName
     *            the name for the new document element
     */
    private Document loadCsvInto(CsvDataLoader loader,
            DOMImplementation docCreator, String documentName) {
        Document doc;
        doc = createDocument(docCreator, documentName);
        // As with SQL, the target must be set before loading. Rows go under the new root element.
        loader.setTargetDocument(doc, doc.getDocumentElement());

        loader.loadCSVData();

        return doc;
    }

    // /////////////////////////////////////////////////////////////////
    // MinetraSQLLoaderIf API
    // /////////////////////////////////////////////////////////////////

    @Override
    public org.w3c.dom.Document loadSqlData(DOMImplementation docCreator,
            String jdbcdriver, String user, String password, String url,
            String select) {
        SqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);
        // With a null name the root element becomes "document". Header, row and column settings
        // stay at the loader's defaults.
        return loadSqlInto(loader, docCreator, null, select);
    }

    @Override
    public org.w3c.dom.Document loadSqlData(DOMImplementation docCreator,
            String jdbcdriver, String user, String password, String url,
            String select, String documentName, int headerOpt) {
        SqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);

        // 0 keeps the header row and 1 ignores it. The same mapping is repeated in every overload
        // below.
        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        return loadSqlInto(loader, docCreator, documentName, select);
    }

    @Override
    public org.w3c.dom.Document loadSqlData(DOMImplementation docCreator,
            String jdbcdriver, String user, String password, String url,
            String select, String documentName, int headerOpt,
            String rowElementName) {
        SqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        // Element name under which each result row is written.
        loader.setRowName(rowElementName);

        return loadSqlInto(loader, docCreator, documentName, select);
    }

    @Override
    public org.w3c.dom.Document loadSqlData(DOMImplementation docCreator,
            String jdbcdriver, String user, String password, String url,
            String select, String documentName, int headerOpt,
            String rowElementName, String[] colElementNames, boolean[] colIgnore) {
        SqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        loader.setRowName(rowElementName);
        // Names and ignore flags are passed on as given. How they line up with result columns is
        // left to the loader.
        loader.setColumnNames(colElementNames);
        loader.setIgnoreColumns(colIgnore);

        return loadSqlInto(loader, docCreator, documentName, select);
    }

    @Override
    public org.w3c.dom.Document loadSqlData(DOMImplementation docCreator,
            String jdbcdriver, String user, String password, String url,
            String select, String documentName, int headerOpt,
            String rowElementName, String[] colElementNames,
            boolean[] colIgnore, boolean[] col2Attr) {
        SqlDataLoader loader = createSqlLoader(jdbcdriver, user, password, url);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        loader.setRowName(rowElementName);
        loader.setColumnNames(colElementNames);
        loader.setIgnoreColumns(colIgnore);
        // Flags selecting which columns become attributes of the row instead of child elements.
        loader.setColumn2Attribute(col2Attr);

        return loadSqlInto(loader, docCreator, documentName, select);
    }

    /**
     * Despite the method name, these overloads load a CSV file. Separator, escape and enclose
     * characters must be set before loadCsvInto reads the file.
     */
    @Override
    public Document loadSqlData(DOMImplementation docCreator, String filename,
            char separator, char escape, char enclose, boolean headersIncl,
            String documentName) {
        CsvDataLoader loader = openCsvLoader(filename);
        loader.setSeparator(separator);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);

        return loadCsvInto(loader, docCreator, documentName);
    }

    @Override
    public Document loadSqlData(DOMImplementation docCreator, String filename,
            char separator, char escape, char enclose, boolean headersIncl,
            String documentName, int headerOpt) {
        CsvDataLoader loader = openCsvLoader(filename);
        loader.setSeparator(separator);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        return loadCsvInto(loader, docCreator, documentName);
    }

    @Override
    public Document loadSqlData(DOMImplementation docCreator, String filename,
            char separator, char escape, char enclose, boolean headersIncl,
            String documentName, int headerOpt, String rowElementName) {
        CsvDataLoader loader = openCsvLoader(filename);
        loader.setSeparator(separator);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        loader.setRowName(rowElementName);

        return loadCsvInto(loader, docCreator, documentName);
    }

    @Override
    public Document loadSqlData(DOMImplementation docCreator, String filename,
            char separator, char escape, char enclose, boolean headersIncl,
            String documentName, int headerOpt, String rowElementName,
            String[] colElementNames, boolean[] colIgnore) {
        CsvDataLoader loader = openCsvLoader(filename);
        loader.setSeparator(separator);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        loader.setRowName(rowElementName);
        loader.setColumnNames(colElementNames);
        loader.setIgnoreColumns(colIgnore);

        return loadCsvInto(loader, docCreator, documentName);
    }

    @Override
    public Document loadSqlData(DOMImplementation docCreator, String filename,
            char separator, char escape, char enclose, boolean headersIncl,
            String documentName, int headerOpt, String rowElementName,
            String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr) {
        CsvDataLoader loader = openCsvLoader(filename);
        loader.setSeparator(separator);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);

        switch (headerOpt) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        default: // other modes keep the loader's header setting
            break;
        }

        loader.setRowName(rowElementName);
        loader.setColumnNames(colElementNames);
        loader.setIgnoreColumns(colIgnore);
        loader.setColumn2Attribute(col2Attr);

        return loadCsvInto(loader, docCreator, documentName);
    }

}
