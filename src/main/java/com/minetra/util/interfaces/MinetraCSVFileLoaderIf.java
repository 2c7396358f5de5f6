package com.minetra.util.interfaces;

/**
 * Loads a CSV stream: each line becomes a row element below the target element.
 */
public interface MinetraCSVFileLoaderIf extends MinetraExternalDataLoaderIf {

    /**
     * Reads the stream and writes its lines into the target document.
     */
    public void loadCSVData();

    /**
     * Sets the character between two fields.
     */
    public void setSeparator(char separator);

    /**
     * Sets the escape character.
     */
    public void setEscape(char escape);

    /**
     * Sets the character that encloses a field.
     */
    public void setEnclose(char enclose);

    /**
     * Sets whether the first line holds the column names.
     */
    public void setHeadersIncl(boolean headersIncl);
}
