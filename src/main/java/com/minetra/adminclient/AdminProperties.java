/*
 * Loads the settings file lazily on first access, layered over built-in defaults, and writes the
 * whole file back after every setProperty. All reads go through load, so the file is read at most
 * once per run, even when that read fails. Read and write failures are printed to standard error,
 * and the client goes on with what is in memory.
 */
package com.minetra.adminclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings of the admin client (last bootstrap file and backup file, children shown in the
 * tree, query results timeout ...), kept in the file .minetra_admin.properties in the user's home
 * directory and saved on every change.
 */
public final class AdminProperties {

    /**
     * The file sits in the directory given by the user.home system property.
     */
    private static final File FILE = new File(System.getProperty("user.home"), ".minetra_admin.properties");

    private static Properties properties;

    private AdminProperties() {
    }

    private static synchronized Properties load() {
        if (properties == null) {
            // The defaults live in a separate Properties object: they answer getProperty when the
            // file lacks the key, but store does not write them back.
            Properties defaults = new Properties();
            defaults.setProperty("com.minetra.adminclient.lcShown", "100");
            defaults.setProperty("com.minetra.adminclient.resultsSessionTimeout", "30");
            properties = new Properties(defaults);
            // A missing or unreadable file is not an error, and the defaults alone are used.
            if (FILE.canRead()) {
                try (InputStream in = new FileInputStream(FILE)) {
                    properties.load(in);
                } catch (IOException e) {
                    System.err.println("Cannot read " + FILE + ": " + e.getMessage());
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key) {
        return load().getProperty(key);
    }

    /**
     * The value as an integer, 0 when it is not set.
     */
    public static int getInt(String key) {
        // A missing key gives 0, and spaces are trimmed, so " 30 " gives 30; a value that is not
        // an integer throws NumberFormatException.
        String value = getProperty(key);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * Synchronized, so a change and its save happen together and two writers cannot interleave
     * their saves.
     */
    public static synchronized void setProperty(String key, String value) {
        load().setProperty(key, value);
        save();
    }

    public static void setProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    private static void save() {
        // save is reached only through setProperty after load, so properties is never null here;
        // if the write fails, the change stays in memory only.
        try (OutputStream out = new FileOutputStream(FILE)) {
            properties.store(out, "admin client settings");
        } catch (IOException e) {
            System.err.println("Cannot write " + FILE + ": " + e.getMessage());
        }
    }
}
