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
 * <p>Loader for getting data from a database to an XML document thru JDBC.</p>
 * <p>It creates one row element for each database row retrieved. Each row will
 * contain a number of child elements or attributes - one for each column in a
 * database row.
 * </p>
 */
public class MinetraSQLDataLoader extends MinetraExternalDataLoader
    implements MinetraSQLDataLoaderIf {

    /**
     * Read only when a connection is opened, so setDriver must be called before loadSQLData to
     * take effect.
     */
    private String jdbcdriver = "sun.jdbc.odbc.JdbcOdbcDriver";
    private String user;
    private String password;
    private String url;

    /**
     * @param user
     *            the username in the db
     * @param password
     *            the user's password
     * @param url
     *            the database url
     */
    public MinetraSQLDataLoader(String user, String password, String url) {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    /**
     * Set a custom jdbc driver.
     *
     * @param driver
     *            backend's driver
     */
    public void setDriver(String driver) {
        jdbcdriver = driver;
    }

    /**
     * Load data as a sql query.
     *
     * @param select
     *            a sql query which, when executed, results in the XML data
     *            you want to load.
     */
    public void loadSQLData(String select) {
        // setTargetDocument must come first; every row element is appended under root.
        if (document == null || root == null) {
            throw new IllegalArgumentException(
                "Target document or element is null");
        }

        loadSqlThruDriver(user, password, url, select);
    }

    /**
     * @param user
     * @param password
     * @param url
     * @return The JDBC Connection
     */
    private Connection establishConnection(String user,
                                           String password,
                                           String url) {
        Connection con = null;
        try {
            // Loading the class runs its static initializer, which is where JDBC drivers register
            // with DriverManager; the created instance is not kept.
            Class<?> c = Class.forName(jdbcdriver);
            c.newInstance();
            con = DriverManager.getConnection(url, user, password);
        } catch (ClassNotFoundException e) {
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
        } catch (SQLException e) {
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
        } catch (Exception excp) {
            // Any failure to load the driver or to connect, whatever its type, is reported as
            // error 2000.
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, excp);
        }
        return con;
    }

    private void processResult(ResultSet resultSet,
                               ResultSetMetaData metaData) throws SQLException {
        // A row element is added for every result row, even when all its columns turn out null or
        // ignored.
        Element row = addElement(root, getRowName());
            // add row

        int numColumns = metaData.getColumnCount();

        // JDBC columns are numbered from 1 to the column count.
        for (int t = 1; t <= numColumns; t++) {
            // The value must be read before wasNull(), which reports on the last column read; a
            // SQL NULL column yields neither attribute nor element.
            String value = resultSet.getString(t);

            if (!isColumnIgnored(t) && !resultSet.wasNull()) {
                if (isColumnAttribute(t)) {
                    row.setAttribute(
                        getColumnName(t, metaData),
                        value);
                } else {
                    addText(
                        addElement(row, getColumnName(t, metaData)),
                        value);
                }
            }
        }
    }

    private void loadSqlThruDriver(String loaduser,
                                   String loadPassword,
                                   String loadUrl,
                                   String select) {
        Connection con;
        // Opened outside the try, so a failed connection leaves nothing to close.
        con = establishConnection(loaduser, loadPassword, loadUrl);
        // Result set, statement and connection are closed in reverse order of opening on success
        // and on failure; query errors and close errors alike become error 2004.
        try {
            try {
                Statement stmt = con.createStatement();
                try {
                    ResultSet rs = stmt.executeQuery(select);
                    try {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            //Add one row element for each object returned from the db
                            processResult(rs, md);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    stmt.close();
                }
            } catch (SQLException sqlex) {
                throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
            }
        } finally {
            try {
                con.close();
            } catch (SQLException sqlex) {
                throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
            }
        }
    }
}
