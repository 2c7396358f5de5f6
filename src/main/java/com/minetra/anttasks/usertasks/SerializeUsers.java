package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.ant.BuildException;

/**
 * This task serializes (exports) all users and groups to a file.
 *
 * @ant.element name="serializeUsers" category="usermanagement"
 */
public class SerializeUsers extends MinetraTask {

    private String file;

    /**
     * Set the name of the file to serialize the users to.
     *
     * @param string
     * @ant.attribute
     */
    public void setFile(String string) {
        file = string;
    }

    @Override
    public void minetraExecute(Database db) {
        // Checked before the database is fetched or the file opened, so a missing attribute
        // creates no file.
        require(file, "file");
        OutputStream os = null;
        MinetraDatabaseIf database = getDatabase();

        try {
            // FileOutputStream creates the file, or truncates it if it already exists.
            os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                database.serializeUsers(os);
            } finally {
                // Closing flushes the buffer. It runs even if serializeUsers throws.
                os.close();
            }
        } catch (IOException ioe) {
            throw new BuildException(ioe.getMessage(), ioe);
        }
    }
}
