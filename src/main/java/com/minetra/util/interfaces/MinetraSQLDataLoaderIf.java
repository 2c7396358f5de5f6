package com.minetra.util.interfaces;

/**
 * Loads the result of an SQL select: each row becomes a row element below the target element.
 */
public interface MinetraSQLDataLoaderIf extends MinetraExternalDataLoaderIf {

    /**
     * Sets the class name of the JDBC driver used to connect.
     */
    public void setDriver(String driver);

    /**
     * Runs the select and writes its rows into the target document.
     */
    public void loadSQLData(String select);
}
