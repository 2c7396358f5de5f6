package com.minetra.util;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * An utility class that loads data from an SQL data source, builds the
 * necessary XML elements and inserts the elements into the target document.
 */
public class SqlDataLoader extends ExternalDataLoaderBase implements
        MinetraSQLDataLoaderIf {
    /**
     * Used only if setDriver is not called before loadSQLData.
     */
    private String driverClassName = "sun.jdbc.odbc.JdbcOdbcDriver";

    private String user;

    private String password;

    private String url;

    /**
     * Creates a new SQL data loader
     * 
     * @param user
     *            the database user account
     * @param password
     *            the password for the specified user account
     * @param url
     *            the URL to the SQL database
     */
    public SqlDataLoader(String user, String password, String url) {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    /**
     * Sets the class name of the JDBC driver used to connect.
     * 
     * @param driver
     *            the JDBC driver class name
     */
    @Override
    public void setDriver(String driver) {
        driverClassName = driver;
    }

    /**
     * Loads the results of the specified SQL <code>SELECT</code> query into
     * the target document.
     * 
     * @param select
     *            the <code>SELECT</code> query to execute against the SQL
     *            database
     */
    @Override
    public void loadSQLData(String select) {
        // setTargetDocument must have set both fields. Otherwise nothing is opened and the call
        // fails at once.
        if (document != null && rowElement != null) {
            runQuery(this.user, this.password, this.url, select);
        } else {
            throw new IllegalArgumentException(
                    "Target document or element is null");
        }

    }

    // Make connection with the datasource
    private Connection openConnection(String user, String password, String url) {
        Connection con;
        Class<?> driverClass;

        try {
            // Loading and instantiating the driver class lets it register with DriverManager
            // before getConnection looks for a matching driver.
            driverClass = Class.forName(driverClassName);
            driverClass.newInstance();
            con = DriverManager.getConnection(url, user, password);
        }
        // Exceptions for class not found
        catch (ClassNotFoundException e) {
            // All three failures share error code 2000, so the code alone does not tell them
            // apart.
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
        }
        // Exceptions by sql
        catch (SQLException e) {
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
        }
        // Other exceptions, e.g. from instantiating the driver
        catch (Exception excp) {
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, excp);
        }
        return con;
    }

    // Creates a single row, reflecting the current row in the result set
    private void addRow(ResultSet rs, ResultSetMetaData md) throws SQLException {

        String value;
        // Every result row gets an element, even when all its columns are NULL or ignored.
        Element row = appendChildElement(rowElement, getRowName());
        int i, numColumns;

        numColumns = md.getColumnCount();

        // JDBC columns are 1-based, and the same index goes to isIgnoredColumn,
        // isColumnAsAttribute and the name lookup.
        for (i = 1; i <= numColumns; i++) {
            // Must be read before wasNull, which only reports on the last column fetched.
            value = rs.getString(i);
            // NULL column values are not represented
            if (!isIgnoredColumn(i) && !rs.wasNull()) {
                if (isColumnAsAttribute(i)) {
                    row.setAttribute(getColumnNameFromMetadata(i, md), value);
                } else {
                    appendTextNode(appendChildElement(row, getColumnNameFromMetadata(i, md)), value);
                }
            }
        }
    }

    // Open a new connection and runs the specified SQL query
    private void runQuery(String user, String password, String url,
            String select) {
        ResultSet rs;
        ResultSetMetaData md;
        Statement smt;
        Connection con;
        // Opened outside the try so that connection failures keep code 2000 and are not rewrapped
        // as 2004. The nested finally blocks close result set, statement and connection in reverse
        // order, even when a row fails.
        con = openConnection(user, password, url);
        try {
            smt = con.createStatement();
            try {
                rs = smt.executeQuery(select);
                try {
                    // To retrieve the result we should move the cursor
                    md = rs.getMetaData();
                    while (rs.next()) {
                        addRow(rs, md);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                smt.close();
            }
        } catch (SQLException sqlex) {
            throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
        } finally {
            try {
                con.close();
            } catch (SQLException sqlex) {
                // An exception thrown here replaces any exception already leaving the try block.
                throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
            }
        }
    }

}
