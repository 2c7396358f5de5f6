package com.minetra.util;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * <p>Simple util to load external data into Minetra.</p>
 * <p>The class comes with methodes to load data through jdbc
 * from an sql query or a csv file.</p>
 * <p>The sql version uses the default jdbc driver, which is initialized
 * with sun.jdbc..., but can be reset by the many loadSqlData methods</p>
 *
 * @see MinetraCSVFileLoader
 * @see MinetraSQLDataLoader
 */
@Deprecated
public class MinetraSqlLoader implements MinetraSqlLoaderIf {
    /**
     * Root element name used when the caller passes a null or empty document name.
     */
    protected static final String DEFAULT_DOC_NAME = "document";

    /**
     * Builds a fresh document for each load; its document element becomes the parent of all row
     * elements.
     */
    private Document createDoc(DOMImplementation impl, String documentName) {
        String _docElem = "";
        if (documentName == null || documentName.equals("")) {
            _docElem = DEFAULT_DOC_NAME;
        } else {
            _docElem = documentName;
        }
        // create document
        return impl.createDocument("", _docElem, null);
    }

    private MinetraSQLDataLoader getLoader(String jdbcdriver,
                                         String user,
                                         String password,
                                         String url) {
        MinetraSQLDataLoader loader = new MinetraSQLDataLoader(user, password, url);
        // The driver name is only stored here; an unknown class name surfaces as error 2000 when
        // the load connects.
        loader.setDriver(jdbcdriver);
        return loader;
    }

    private MinetraCSVFileLoader getLoader(String file) {
        FileInputStream input = null;
        try {
            // A missing file is reported as error 902 carrying the file name, before any CSV
            // option is applied.
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, file);
        }
        // The opened stream is handed to the CSV loader; this class keeps no reference to it.
        return new MinetraCSVFileLoader(input);
    }

    private Document doLoad(MinetraSQLDataLoader loader,
                            DOMImplementation domImpl,
                            String documentName,
                            String select) {
        /* doc */
        Document _doc = this.createDoc(domImpl, documentName);
        // The target must be set before loading, since loadSQLData rejects a null document or
        // root.
        loader.setTargetDocument(_doc, _doc.getDocumentElement());
        loader.loadSQLData(select);
        return _doc;
    }

    private Document doLoad(MinetraCSVFileLoader loader,
                            DOMImplementation domImpl,
                            String documentName) {
        /* doc */
        Document _doc = this.createDoc(domImpl, documentName);
        // Same order as the SQL path: target first, then load.
        loader.setTargetDocument(_doc, _doc.getDocumentElement());
        loader.loadCSVData();
        return _doc;
    }

    /**
     * <ul>
     * <li> use a specified driver
     * <li> will create a doc with root element named "document"
     * <li> will create row elements with name "row"
     * <li> will not ignore any rows
     * <li> will set all columns to be attributes
     * </ul>
     *
     * @param docCreator docode to create the document for the result.
     * @param jdbcdriver class name of the JDBC driver
     * @param user       database user
     * @param password   database user password
     * @param url        JDBC url
     * @param select     SQL select query that selects data to be loaded
     * @return Document docode with the loaded data
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String jdbcdriver,
                                String user,
                                String password,
                                String url,
                                String select) {
        //		util
        MinetraSQLDataLoader loader = this.getLoader(
            jdbcdriver, user, password, url);
        // do load
        return this.doLoad(loader, docCreator, null, select);
    }

    /**
     * <ul>
     * <li> use a specified driver
     * <li> will create a doc with root element named by the application
     * <li> will create row elements with name "row"
     * <li> will not ignore any rows
     * <li> will set all columns to be attributes
     * </ul>
     *
     * @param docCreator   docode to create the document for the result.
     * @param jdbcdriver   class name of the JDBC driver
     * @param user         database user
     * @param password     database user password
     * @param url          JDBC url
     * @param select       SQL select query that selects data to be loaded
     * @param documentName the name of the document element in the created document
     * @param ignoreRow    specifies if first row is header or data (0=further usage with attributes, 1=further usage with elements)
     * @return Document docode with the loaded data
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String jdbcdriver,
                                String user,
                                String password,
                                String url,
                                String select,
                                String documentName,
                                int ignoreRow) {
        // util
        MinetraSQLDataLoader loader = this.getLoader(
            jdbcdriver, user, password, url);
        // Only 0 and 1 change header handling; any other value leaves the loader's own setting
        // untouched.
        switch (ignoreRow) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // do load
        return this.doLoad(loader, docCreator, documentName, select);
    }

    /**
     * <ul>
     * <li> use a specified driver
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with the specified name
     * <li> will not ignore any rows
     * <li> will set all columns to be attributes
     * </ul>
     *
     * @param docCreator     docode to create the document for the result.
     * @param jdbcdriver     class name of the JDBC driver
     * @param user           database user
     * @param password       database user password
     * @param url            JDBC url
     * @param select         SQL select query that selects data to be loaded
     * @param documentName   the name of the document element in the created document
     * @param ignoreRow      specifies if first row is header or data (0=further usage with attributes, 1=further usage with elements)
     * @param rowElementName the name of the row element
     * @return Document docode with the loaded data
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String jdbcdriver,
                                String user,
                                String password,
                                String url,
                                String select,
                                String documentName,
                                int ignoreRow,
                                String rowElementName) {
        // util
        MinetraSQLDataLoader loader = this.getLoader(
            jdbcdriver, user, password, url);
        // 1st
        switch (ignoreRow) {
        // Header handling is set before the row name; the two settings do not depend on each
        // other.
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // row name
        loader.setRowName(rowElementName);
        // do load
        return this.doLoad(loader, docCreator, documentName, select);
    }

    /**
     * <ul>
     * <li> use a specified driver
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with the specified name
     * <li> will not ignore any rows
     * <li> add/create columns with the specified names,	specify columns to ignore
     * <li> will set all columns to be attributes
     * </ul>
     *
     * @param docCreator   docode to create the document for the result.
     * @param jdbcdriver   class name of the JDBC driver
     * @param user         database user
     * @param password     database user password
     * @param url          JDBC url
     * @param select       SQL select query that selects data to be loaded
     * @param documentName the name of the document element in the created document
     * @param ignoreRow    specifies if first row is header or data (0=further usage with attributes, 1=further usage with elements)
     * @param rowName      the name of the row element
     * @param columnNames  String[] of column names. Can be null, in which case the first row specifies the column names.
     * @param ignoreCols   boolean[] to specify the ignored columns. Can be null(no columns ignored).
     * @return Document docode with the loaded data
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String jdbcdriver,
                                String user,
                                String password,
                                String url,
                                String select,
                                String documentName,
                                int ignoreRow,
                                String rowName,
                                String columnNames[],
                                boolean ignoreCols[]) {
        // util
        MinetraSQLDataLoader loader = this.getLoader(
            jdbcdriver, user, password, url);
        // 1st
        switch (ignoreRow) {
        // Values other than 0 and 1 fall through without changing anything.
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // row name
        loader.setRowName(rowName);
        // columns and cols to ignore
        loader.setColumnNames(columnNames);
        // Column names and ignore flags are passed on as given; either may be null, per the
        // parameter notes.
        loader.setIgnoreColumns(ignoreCols);
        // do load
        return this.doLoad(loader, docCreator, documentName, select);
    }

    /**
     * <ul>
     * <li> use a specified driver
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with the specified name
     * <li> will not ignore any rows
     * <li> add/create columns with the specified names,	specify columns to ignore and attribute	columns
     * </ul>
     *
     * @param docCreator   docode to create the document for the result.
     * @param jdbcdriver   class name of the JDBC driver
     * @param user         database user
     * @param password     database user password
     * @param url          JDBC url
     * @param select       SQL select query that selects data to be loaded
     * @param documentName the name of the document element in the created document
     * @param ignoreRow    specifies if first row is header or data (0=further usage with attributes, 1=further usage with elements)
     * @param rowName      the name of the row element
     * @param columnNames  String[] of column names. Can be null, in which case the first row specifies the column names.
     * @param ignoreCols   boolean[] to specify the ignored columns. Can be null(no columns ignored).
     * @param colsAsAttrs  boolean[] to determine if a columns value should be stored as attribute or	as text-element. If null all will be processed as attributes.
     * @return Document docode with the loaded data
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String jdbcdriver,
                                String user,
                                String password,
                                String url,
                                String select,
                                String documentName,
                                int ignoreRow,
                                String rowName,
                                String columnNames[],
                                boolean ignoreCols[],
                                boolean colsAsAttrs[]) {
        // util
        MinetraSQLDataLoader loader = this.getLoader(
            jdbcdriver, user, password, url);
        // 1st
        switch (ignoreRow) {
        // Values other than 0 and 1 leave header handling as the loader has it.
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // row name
        loader.setRowName(rowName);
        // columns and cols to ignore
        loader.setColumnNames(columnNames);
        // Both arrays are index-aligned with the result columns; the attribute flags are set next.
        loader.setIgnoreColumns(ignoreCols);
        // columns as attribute option
        loader.setColumn2Attribute(colsAsAttrs);
        // do load
        return this.doLoad(loader, docCreator, documentName, select);
    }


    ////////////////////////////////////////
    //
    // CSV FILE LOADING
    //
    /**
     * <ul>
     * <li> named urls can be used
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with name "row"
     * <li> will not ignore any rows
     * <li> add/create columns with names "column1", "column2", etc.
     * <li> will set all columns as attributes
     * </ul>
     *
     * @param docCreator                    docode to create the document for the result.
     * @param filename                      file to be loaded
     * @param sep                           Char to be used as column-separator
     * @param escape                        Char to be used as escape character
     * @param enclose                       Char to be used as text-enclose- character
     * @param headersIncl                   specifies if the file already includes headers
     * @param documentName                  the name of the root element in the document to be created
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String filename,
                                char sep,
                                char escape,
                                char enclose,
                                boolean headersIncl,
                                String documentName) {
        //		util
        MinetraCSVFileLoader loader = this.getLoader(filename);
        // CSV options only configure the loader; the file is read when loadCSVData runs in doLoad.
        loader.setSeparator(sep);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);
        // do load
        return this.doLoad(loader, docCreator, documentName);
    }

    /**
     * <ul>
     * <li> named urls can be used
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with name "row"
     * <li> will not ignore any rows
     * <li> add/create columns with names "column1", "column2", etc.
     * <li> will set all columns as attributes
     * </ul>
     *
     * @param docCreator                    docode to create the document for the result.
     * @param filename                      file to be loaded
     * @param sep                           Char to be used as column-separator
     * @param escape                        Char to be used as escape character
     * @param enclose                       Char to be used as text-enclose- character
     * @param headersIncl                   specifies if the file already includes headers
     * @param documentName                  the name of the root element in the document to be created
     * @param ignoreRow                     specifies if the first row is to be ignored (i.e. already filled with headers)
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String filename,
                                char sep,
                                char escape,
                                char enclose,
                                boolean headersIncl,
                                String documentName,
                                int ignoreRow) {
        //		util
        MinetraCSVFileLoader loader = this.getLoader(filename);
        loader.setSeparator(sep);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);
        // Set independently of headersIncl; ignoreRow values other than 0 and 1 change nothing.
        switch (ignoreRow) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // do load
        return this.doLoad(loader, docCreator, documentName);
    }

    /**
     * <ul>
     * <li> named urls can be used
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with specified name
     * <li> will not ignore any rows
     * <li> add/create columns with names "column1", "column2", etc.
     * <li> will set all columns as attributes
     * </ul>
     *
     * @param docCreator                    docode to create the document for the result.
     * @param filename                      file to be loaded
     * @param sep                           Char to be used as column-separator
     * @param escape                        Char to be used as escape character
     * @param enclose                       Char to be used as text-enclose- character
     * @param headersIncl                   specifies if the file already includes headers
     * @param documentName                  the name of the root element in the document to be created
     * @param ignoreRow                     specifies if the first row is to be ignored (i.e. already filled with headers)
     * @param rowElementName                name of row elements
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String filename,
                                char sep,
                                char escape,
                                char enclose,
                                boolean headersIncl,
                                String documentName,
                                int ignoreRow,
                                String rowElementName) {
        //		util
        MinetraCSVFileLoader loader = this.getLoader(filename);
        loader.setSeparator(sep);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);
        // Values other than 0 and 1 leave header handling as the loader has it.
        switch (ignoreRow) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // row name
        loader.setRowName(rowElementName);
        // do load
        return this.doLoad(loader, docCreator, documentName);
    }

    /**
     * <ul>
     * <li> named urls can be used
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with the specified name
     * <li> will not ignore any rows
     * <li> add/create columns with the specified names and specify columns to ignore
     * <li> will set all columns as attributes
     * </ul>
     *
     * @param docCreator                    docode to create the document for the result.
     * @param filename                      file to be loaded
     * @param sep                           Char to be used as column-separator
     * @param escape                        Char to be used as escape character
     * @param enclose                       Char to be used as text-enclose- character
     * @param headersIncl                   specifies if the file already includes headers
     * @param documentName                  the name of the root element in the document to be created
     * @param ignoreRow                     specifies if the first row is to be ignored (i.e. already filled with headers)
     * @param rowName                       the name of the row element
     * @param columnNames                   String[] of column names. Can be null, in which case the first row specifies the column names.
     * @param ignoreCols                    boolean[] to specify the ignored columns. Can be null(no columns ignored).
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String filename,
                                char sep,
                                char escape,
                                char enclose,
                                boolean headersIncl,
                                String documentName,
                                int ignoreRow,
                                String rowName,
                                String columnNames[],
                                boolean ignoreCols[]) {
        //		util
        MinetraCSVFileLoader loader = this.getLoader(filename);
        loader.setSeparator(sep);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);
        // Values other than 0 and 1 fall through without changing anything.
        switch (ignoreRow) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // row name
        loader.setRowName(rowName);
        // columns and cols to ignore
        loader.setColumnNames(columnNames);
        // Column names and ignore flags are passed on as given; either may be null, per the
        // parameter notes.
        loader.setIgnoreColumns(ignoreCols);
        // do load
        return this.doLoad(loader, docCreator, documentName);
    }

    /**
     * <ul>
     * <li> named urls can be used
     * <li> will create a doc with root element named by the application
     * <li> will create row-elements with the specified name
     * <li> will not ignore any rows
     * <li> add/create columns with the specified names, specify columns to ignore and attribute cols
     * <li> will set all columns as attributes
     * </ul>
     *
     * @param docCreator                    docode to create the document for the result.
     * @param filename                      file to be loaded
     * @param sep                           Char to be used as column-separator
     * @param escape                        Char to be used as escape character
     * @param enclose                       Char to be used as text-enclose- character
     * @param headersIncl                   specifies if the file already includes headers
     * @param documentName                  the name of the root element in the document to be created
     * @param ignoreRow                     specifies if the first row is to be ignored (i.e. already filled with headers)
     * @param rowName                       the name of the row element
     * @param columnNames                   String[] of column names. Can be null, in which case the first row specifies the column names.
     * @param ignoreCols                    boolean[] to specify the ignored columns. Can be null(no columns ignored).
     * @param colsAsAttrs                   boolean[] to determine if a columns value should be stored as attribute or as text-element. If null all will be processed as attributes.
     */
    public Document loadSqlData(DOMImplementation docCreator,
                                String filename,
                                char sep,
                                char escape,
                                char enclose,
                                boolean headersIncl,
                                String documentName,
                                int ignoreRow,
                                String rowName,
                                String columnNames[],
                                boolean ignoreCols[],
                                boolean colsAsAttrs[]) {
        //		util
        MinetraCSVFileLoader loader = this.getLoader(filename);
        loader.setSeparator(sep);
        loader.setEscape(escape);
        loader.setEnclose(enclose);
        loader.setHeadersIncl(headersIncl);
        // Values other than 0 and 1 leave header handling as the loader has it.
        switch (ignoreRow) {
        case 0:
            loader.setIgnoreHeader(false);
            break;
        case 1:
            loader.setIgnoreHeader(true);
            break;
        }
        // row name
        loader.setRowName(rowName);
        // columns and cols to ignore
        loader.setColumnNames(columnNames);
        // Ignore flags are set before the attribute flags; all settings are in place before the
        // load begins.
        loader.setIgnoreColumns(ignoreCols);
        // columns as attribute option
        loader.setColumn2Attribute(colsAsAttrs);
        // do load
        return this.doLoad(loader, docCreator, documentName);
    }
}
