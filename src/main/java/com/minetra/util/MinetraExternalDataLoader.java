package com.minetra.util;

import com.minetra.util.interfaces.MinetraExternalDataLoaderIf;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Topmost implementation class for the MinetraExternalDataLoaderIf interface.
 * Provides support for setting common options for loading external data, as
 * well as support for processing rows of data and inserting it into the stored
 * XML document.
 */
 public class MinetraExternalDataLoader implements MinetraExternalDataLoaderIf {
	protected Document document;
	protected Element root;
	protected int columnMode;
	private String rowName;
	
	/**
	 * Stored 0-based, while every column index passed in this class is 1-based.
	 */
	protected String[] columnNames;

	/**
	 * Columns past the end of this array, or all columns when it is null, are never ignored.
	 */
	private boolean[] ignoreColumn;

	/**
	 * Columns past the end of this array, or all columns when it is null, become elements.
	 */
	private boolean[] column2Attribute;

	protected boolean ignoreHeaders;
	
	protected static final String DEFAULT_ROW_NAME = "row";

	protected static final String DEFAULT_COLUMN_NAME = "column";
	
	protected static final int DEFAULT_TAG = 1;


	/**
	 * Constructor. Set default values for the settings.
	 */
	public MinetraExternalDataLoader() {
		columnMode = DEFAULT_TAG;
	}

	/**
	 * Checks whether the given name is a valid XML name.
	 * @param name The name to check
	 * @return true if the given name is a valid XML name
	 */
	protected boolean validName(String name) {
		return XmlNames.isQualifiedName(name, true);
	}

	/**
	 * Returns the name to use for the row tag (taken from the stored row name, or DEFAULT_ROW_NAME
	 * if the stored name is null or not a valid XML name).
	 * @return The current row tag name setting
	 */
	protected String getRowName() {
		if (rowName == null)
			return DEFAULT_ROW_NAME;
		// An invalid row name falls back to DEFAULT_ROW_NAME silently.
		return validName(rowName) ? rowName : DEFAULT_ROW_NAME;
	}

	private String createDefaultColumnName(int i) {
		// For example, index 3 gives "column3".
		return DEFAULT_COLUMN_NAME + String.valueOf(i);
	}

	private String validColumnName(String name, int index) {
		// An invalid header such as "first name" at index 2 becomes "column2".
		return validName(name) ? name : createDefaultColumnName(index);
	}
	
	/**
	 * Returns the column name of the given 1-based column index. If
	 * no column header was found for this column, a default name is
	 * returned.
	 * @see #DEFAULT_COLUMN_NAME
	 * @param index A 1-based column index
	 * @return The column name for this column index, or a default name if none is found
	 */
	protected String getColumnName(int index) {
		// An index past the end of columnNames gets the default name.
		String colName = columnNames != null && index <= columnNames.length ? columnNames[index - 1] : createDefaultColumnName(index);
		return validColumnName(colName, index);
	}
	
	/**
	 * Returns the column name of the given 1-based column index, searching the stored column names
	 * data and reading from the given (JDBC) result set metadata object to find a column name if no 
	 * headers are processed for this loader.
	 * @param index A 1-based column index
	 * @param metadata Metadata object of a JDBC result set
	 * @return The column name for this column index, or a default name if none is found
	 */
	protected String getColumnName(int index, ResultSetMetaData metadata){
		// The metadata name is used only when headers are processed and no column names are set.
		if (ignoreHeaders || columnNames != null) {
			return getColumnName(index);
		}
		String colName;
		try {
			colName = metadata.getColumnName(index);
		} catch (SQLException sqlex) {
			// An SQLException returns the default name without validation.
			return createDefaultColumnName(index);
		}
		return validColumnName(colName, index);
	}
	
	/**
	 * Checks if the given 1-based column is marked to be ignored.
	 * @param index A 1-based column index
	 * @return true if the column is marked to be ignored.
	 */
	protected boolean isColumnIgnored(int index) {
		// Converts the 1-based column index to an array position.
		index--;
		int length = (ignoreColumn == null ? 0 : ignoreColumn.length);

		if (length == 0 || index >= length) {
			return false;
		}

		return ignoreColumn[index];
	}

	/**
	 * Checks if the given 1-based column is marked to be an attribute instead of an element.
	 * @param index A 1-based column index
	 * @return true if the column data is to be an attribute.
	 */
	protected boolean isColumnAttribute(int index) {
		index--;
		int length = (column2Attribute == null ? 0 : column2Attribute.length);

		if (length == 0 || index >= length) {
			return false;
		}

		return column2Attribute[index];
	}


	/**
	 * Appends a new element with the given name to the given parent, in the document
	 * stored in field 'document'.
	 * @param parent The parent to append the new node to
	 * @param name The name to use, must be a valid XML name
	 * @return The newly appended node
	 */
	protected Element addElement(Element parent, String name) {
		// The element is created in the stored document, so the parent must belong to that
		// document.
		Element elem = document.createElement(name);
		parent.appendChild(elem);
		return elem;
	}

	/**
	 * Appends a new text node with the given data text to the given parent, in the document
	 * stored in field 'document'.
	 * @param parent The parent node to append the text node to
	 * @param text The data to store in the text node
	 */
	protected void addText(Element parent, String text) {
		Text textelem = document.createTextNode(text);
		parent.appendChild(textelem);
	}

	/**
	 * Returns the stored column names.
	 * @return The stored column names
	 */
	protected String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * Implementation of
	 * com.minetra.util.interfaces.MinetraExternalDataLoaderIf.setTargetDocument(Document,
	 * Element)
	 */
	@Override
	 public void setTargetDocument(Document aDocument, Element element) {
		 // Both are required before loadCSVData can run.
		 if (aDocument == null || element == null)
			 throw new IllegalArgumentException(
			 "Param 'document' or 'element' is null");
		 document = aDocument;
		 root = element;
	 }

	
	/**
	 * Implementation of
	 * com.minetra.util.interfaces.MinetraExternalDataLoaderIf.setRowName(String)
	 */
	@Override
	 public void setRowName(String rowName) {
		 this.rowName = rowName;
	 }

	
	/**
	 * Implementation of
	 * com.minetra.util.interfaces.MinetraExternalDataLoaderIf.setColumnNames(String[])
	 */
	@Override
	 public void setColumnNames(String[] columnNames) {
		 // The array is stored as given. Header parsing later replaces it with a longer array
		 // rather than writing into it.
		 this.columnNames = columnNames;
	 }

	
	/**
	 * Implementation of
	 * com.minetra.util.interfaces.MinetraExternalDataLoaderIf.setIgnoreColumns(boolean[])
	 */
	@Override
	 public void setIgnoreColumns(boolean[] ignoreColumns) {
		 ignoreColumn = ignoreColumns;
	 }

	
	/**
	 * Implementation of
	 * com.minetra.util.interfaces.MinetraExternalDataLoaderIf.setColumn2Attribute(boolean[])
	 */
	@Override
	 public void setColumn2Attribute(boolean[] column2Attribute) {
		 this.column2Attribute = column2Attribute;
	 }

	
	/**
	 * Implementation of
	 * com.minetra.util.interfaces.MinetraExternalDataLoaderIf.setIgnoreHeader(boolean)
	 */
	@Override
	 public void setIgnoreHeader(boolean ignoreHeader) {
		 ignoreHeaders = ignoreHeader;
	 }

}
