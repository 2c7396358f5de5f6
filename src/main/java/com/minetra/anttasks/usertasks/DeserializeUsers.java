package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;

/**
 * This task deserializes (imports) user(s) and group(s) into the database.
 *
 * <h4>Parameters</h4>
 * <table border="1">
 * <thead>
 * <tr align="left">
 * <th>Attribute</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * </thead> <tr align="left">
 * <td>file</td>
 * <td>The name of the file to import the users from.</td>
 * <td>Yes.</td>
 * </tr>
 * </table>
 *
 * @ant.element name="deserializeUsers" category="usermanagement"
 */
public class DeserializeUsers extends MinetraTask {

    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String string) {
        file = string;
    }

    @Override
    public void minetraExecute(Database db) {
        InputStream i = null;
        try {
            // The file is opened and buffered before the database is fetched.
            i = new BufferedInputStream(new FileInputStream(file));

            try {
                MinetraDatabaseIf database = getDatabase();
                database.deserializeUsers(i);
            } finally {
                // Runs in finally so the file handle is released even when deserializeUsers
                // throws.
                i.close();
            }

        } catch (IOException ioe) {
            // An IOException from opening, reading or closing becomes a BuildException with the
            // same message, and the original as cause.
            throw new BuildException(ioe.getMessage(), ioe);
        }
    }

}
