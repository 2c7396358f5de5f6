package com.minetra.util.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common settings of the loaders that read external data (CSV files, SQL result sets) and write
 * each record as a row element below a target element of a document.
 */
public interface MinetraExternalDataLoaderIf {

    /**
     * Sets the document the rows are created in and the element they are appended to.
     */
    public void setTargetDocument(Document document, Element element);

    /**
     * Sets the name of the element written for each row.
     */
    public void setRowName(String rowName);

    /**
     * Sets the names of the elements (or attributes) written for the columns.
     */
    public void setColumnNames(String[] columnNames);

    /**
     * Marks the columns that are not written.
     */
    public void setIgnoreColumns(boolean[] ignoreColumns);

    /**
     * Marks the columns that are written as attributes of the row element.
     */
    public void setColumn2Attribute(boolean[] column2Attribute);

    /**
     * Sets whether the header (the column names of the source) is ignored.
     */
    public void setIgnoreHeader(boolean ignoreHeader);
}
