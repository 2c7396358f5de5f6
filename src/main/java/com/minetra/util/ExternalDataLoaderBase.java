package com.minetra.util;

import com.minetra.util.interfaces.MinetraExternalDataLoaderIf;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Default implementation of (some of) the Minetra internal External Data Loader settings (and their mapping values)
 */
public class ExternalDataLoaderBase implements MinetraExternalDataLoaderIf {
	/**
	 * All nodes are created by document and appended under rowElement, so rowElement must belong
	 * to document. Both are set together by setTargetDocument.
	 */
	protected Document document;
	protected Element rowElement;
	protected int startIndex = FIRST_INDEX;
	private String rowName;
	protected String[] columnNames;
	private boolean[] ignoreColumnFlags;
	private boolean[] column2AttributeFlags;
	protected boolean ignoreHeader;

	protected static final String DEFAULT_ROW_NAME = "row";
	protected static final String DEFAULT_COLUMN_NAME = "column";
	/**
	 * Columns are numbered from 1 while the name and flag arrays are 0-based, hence index -
	 * FIRST_INDEX.
	 */
	protected static final int FIRST_INDEX = 1;

	/**
	 * test is a name is usable for serialisation as a valid element-name.
	 *
	 * @param name the name to test
	 * @return true is the name is valid
	 */
	protected boolean isValidXmlName(String name) {
		return XmlNameValidator.isValidQName(name, true);
	}

	// ------------------ XML construction methods
	/**
	 * XML document 'method' - return name to be used as base name for an XML row element
	 * <p>
	 * If no row element name was set explicitly then use default name
	 * </p><p>
	 * Else if the user set explicitly a name, then test if valid as XML-element-name,
	 * return name if valid and DEFAULT_ROW_NAME otherwise
	 * </p>
	 *
	 * @return String
	 * @see #DEFAULT_ROW_NAME
	 */
	protected String getRowName() {
		// The name is checked on every call, and an invalid one silently falls back to row.
		if (rowName == null) return DEFAULT_ROW_NAME;
		return isValidXmlName(rowName)
			   ? rowName
			   : DEFAULT_ROW_NAME;
	}

	/**
	 * XML document 'method' - return name to be used as base name for an XML column-name-element
	 *
	 * @param index number of column
	 * @return String
	 * @see #DEFAULT_COLUMN_NAME
	 */
	private String getDefaultColumnName(int index) {
		return DEFAULT_COLUMN_NAME + String.valueOf(index);
	}

	/**
	 * XML document 'method' - Check if column-name is valid as element-name.
	 *
	 * @param name the column-name to check
	 * @return String
	 */
	private String resolveColumnName(String name, int index) {
		return isValidXmlName(name)
			   ? name
			   : getDefaultColumnName(index);
	}

	/**
	 * XML document 'method' - return name to be used as base name for an XML column element
	 *
	 * @param index number of column
	 * @return String
	 */
	protected String getColumnName(int index) {
		// With names {Number, Name}, index 2 gives Name and index 3 gives column3. Any name
		// failing the XML name check also becomes columnN.
		String colName = ((columnNames == null) || (index > columnNames.length)
						  ? getDefaultColumnName(index)
						  : columnNames[index - FIRST_INDEX]);
		return resolveColumnName(colName, index);
	}

	/**
	 * XML document 'method' - return name to be used as base name for an XML column element.
	 * <p>
	 * If a name was set explicitly, use it.
	 * </p><p>
	 * Otherwise, if the header is ignored use the default name, else get the name from the resultset's metadata.
	 * </p>
	 *
	 * @param index number of column
	 * @param rsMetaData for data-loading from a database resultset use this resultset
	 * @return String
	 * @see #getColumnName(int)
	 */
	protected String getColumnNameFromMetadata(int index, ResultSetMetaData rsMetaData) {
		// With ignoreHeader or set column names the metadata is never consulted; an index past the
		// end of the set column names gets the default name.
		if (ignoreHeader || columnNames != null) {
			return getColumnName(index);
		}
		String colName;
		try {
			colName = rsMetaData.getColumnName(index);
		}
		catch (SQLException e) {
			// A metadata failure returns the default name directly, without the XML name
			// check.
			return getDefaultColumnName(index);
		}
		return resolveColumnName(colName, index);
	}

	/**
	 * XML document 'method' - check if a column is to be included as an XML-element
	 *
	 * @param index number of column
	 * @return boolean
	 * @see #getColumnName(int)
	 */
	protected boolean isIgnoredColumn(int index) {
		index--;  // zero-based index of ignoreColumnFlags
		int length = ((ignoreColumnFlags == null) ? 0 : ignoreColumnFlags.length);
		// A missing or short flag array keeps the column. Flags {false, true} ignore column 2
		// only, and column 3 onward is never ignored.
		if ((length == 0) || (index >= length)) return false;
		return ignoreColumnFlags[index];
	}

	/**
	 * Check if a column is to be included as an XML-attribute
	 *
	 * @param index number of column
	 * @return boolean
	 * @see #getColumnName(int)
	 */
	protected boolean isColumnAsAttribute(int index) {
		index--;  // zero-based index of column2AttributeFlags
		int length = ((column2AttributeFlags == null) ? 0 : column2AttributeFlags.length);
		// Columns beyond the flag array are written as child elements.
		if ((length == 0) || (index >= length)) return false;
		return column2AttributeFlags[index];
	}

	/**
	 * XML document 'method' - create and attach a child XML element to a parent XML element
	 *
	 * @param parent the parent
	 * @param name of the element
	 * @return Element
	 */
	protected Element appendChildElement(Element parent, String name) {
		Element elem = document.createElement(name);
		parent.appendChild(elem);
		return elem;
	}

	/**
	 * add text to a column-element
	 *
	 * @param parent the parent column-element
	 * @param text for the column-element
	 */
	protected void appendTextNode(Element parent, String text) {
		Text textNode = document.createTextNode(text);
		parent.appendChild(textNode);
	}

	protected String[] getColumnNames() {
		return columnNames;
	}


	// ------------------ setters
	@Override
	public void setTargetDocument(Document aDocument, Element element) {
		// Both must be given together; neither can be set alone.
		if ((aDocument == null) || (element == null)) throw new IllegalArgumentException("Param 'document' or 'element' is null");
		document = aDocument;
		rowElement = element;
	}

	/**
	 * setter for rowname.
	 *
	 * @param rowName name of row elements
	 * @see #getRowName()
	 */
	@Override
	public void setRowName(String rowName) {
		this.rowName = rowName;
	}

	/**
	 * setter for columnnames.
	 *
	 * @param columnNames names of the columns
	 * @see #getColumnNameFromMetadata(int, ResultSetMetaData)
	 */
	@Override
	public void setColumnNames(String[] columnNames) {
		// The array is kept by reference, so later changes by the caller show through.
		// CsvDataLoader replaces it with a new array when reading a header row.
		this.columnNames = columnNames;
	}

	/**
	 * setter for ignoring columns
	 *
	 * @param ignoreColumns flags if column has to be ignored
	 */
	@Override
	public void setIgnoreColumns(boolean[] ignoreColumns) {
		this.ignoreColumnFlags = ignoreColumns;
	}

	/**
	 * setter for columns to attributes
	 *
	 * @param column2Attribute flags if column has to be an attribute
	 */
	@Override
	public void setColumn2Attribute(boolean[] column2Attribute) {
		this.column2AttributeFlags = column2Attribute;
	}

	/**
	 * setter for ignoring header
	 *
	 * @param ignoreHeader if true, header information is ignored
	 */
	@Override
	public void setIgnoreHeader(boolean ignoreHeader) {
		this.ignoreHeader = ignoreHeader;
	}
}
