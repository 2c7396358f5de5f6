package com.minetra.constants;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

/** List of constants. This class cannot be instantiated. */
public final class MinetraProperties {
    public static final String XHIVERC_PROPERTY = "XHIVERC";

    /**
     * One object shared by the whole process; put changes it and getProperties exposes it, so
     * every caller sees each edit.
     */
    private final static Properties PROPERTIES = new Properties();

    static {
        // Runs once when the class loads, so the file is read before any accessor is first used.
        readProperties();
    }

    /**
     * Read the property file. The file named by the XHIVERC system property is used if set,
     * otherwise the xdb.properties resource.
     */
    public static void readProperties() {
        try {
            InputStream propertiesStream;
            // A set XHIVERC takes precedence over the resource; if that file cannot be opened, the
            // IOException is only logged and no properties are loaded.
            if (System.getProperty(XHIVERC_PROPERTY) != null) {
                propertiesStream =
                        new BufferedInputStream(new FileInputStream(System.getProperty(XHIVERC_PROPERTY)));
            }
            else {
                propertiesStream = MinetraProperties.class.getResourceAsStream("/xdb.properties");
            }

            // getResourceAsStream returns null when xdb.properties is not on the class path; then
            // nothing is loaded and nothing is logged.
            if (propertiesStream != null) {
                try {
                    // load adds to existing entries; calling readProperties again overwrites keys
                    // found in the file and keeps the others.
                    PROPERTIES.load(propertiesStream);
                }
                finally {
                    propertiesStream.close();
                }
            }
        }
        catch (IOException ioException) {
            Logger logger = Loggers.getCoreLogger();
            logger.warn("Failed to read configuration properties", ioException);
        }
    }

    /** hide the default constructor */
    private MinetraProperties() {
    }

    /**
     * Get a property value by name.
     *
     * @param propName the property name.
     * @return the property value.
     */
    protected static String getPropertyChecked(final String propName) {
        String value = PROPERTIES.getProperty(propName);

        if (value == null) {
            // A missing key is an error here; getOptional returns null instead.
            throw new MinetraException(MinetraException.MISSING_PROPERTY_VALUE, propName);
        }
        return value;
    }

    /**
     * Get a property value by name.
     *
     * @param propName the property name.
     * @return the property value.
     */
    public static String get(final String propName) {
        return getPropertyChecked(propName);
    }
    public static String getOptional(final String propName) {
        return PROPERTIES.getProperty(propName);
    }

    /**
     * Get a boolean property value by name.
     *
     * @param propName the property name.
     * @return the property value.
     */
    public static boolean getBoolean(final String propName) {
        // Any value other than "true", ignoring case, gives false; a missing key still throws.
        return Boolean.parseBoolean(getPropertyChecked(propName));
    }

    /**
     * Set a property.
     *
     * @param propName the property name.
     * @param value    the property value.
     */
    public static void put(final String propName, final String value) {
        // A null value removes the key, since Properties cannot hold null values.
        if (value == null) {
            PROPERTIES.remove(propName);
        }
        else {
            PROPERTIES.put(propName, value);
        }
    }

    /**
     * Get all properties.
     *
     * @return a {@link Properties} object which contains all properties.
     * @see MinetraProperties#put
     */
    public static Properties getProperties() {
        // Returns the shared object itself, so changes made through it affect all callers.
        return PROPERTIES;
    }
}
