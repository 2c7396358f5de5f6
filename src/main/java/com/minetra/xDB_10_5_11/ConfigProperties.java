package com.minetra.xDB_10_5_11;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Configuration and debugging settings accessible via runtime property
 * settings.
 */
public final class ConfigProperties {

    /**
     * System property with name of xDB properties file.
     */
    public static final String MINETRA_RC_PROPERTY = "XHIVERC";

    /**
     * Shared, mutable instance for the whole JVM. Each load adds to it without clearing, so a key
     * missing from a reloaded file keeps its earlier value.
     */
    private static final Properties properties = new Properties();

    static {
        // Runs once at class initialisation. A missing or unreadable file only logs a warning,
        // leaving the properties empty or partly loaded.
        loadProperties();
    }

    /**
     * Load properties from the file named by the XHIVERC system property, or
     * else from the classpath resource /xdb.properties.
     */
    public static void loadProperties() {
        try {
            InputStream propertiesStream;
            // XHIVERC takes precedence. If it names a file that does not exist, FileInputStream
            // throws FileNotFoundException, which is logged below, and the classpath resource is
            // not tried.
            if (System.getProperty(MINETRA_RC_PROPERTY) != null) {
                propertiesStream = new BufferedInputStream(new FileInputStream(System.getProperty(MINETRA_RC_PROPERTY)));
            } else {
                propertiesStream = ConfigProperties.class.getResourceAsStream("/xdb.properties");
            }
            // getResourceAsStream returns null when the resource is absent. In that case nothing
            // is loaded and no warning is logged.
            if (propertiesStream != null) {
                try {
                    properties.load(propertiesStream);
                } finally {
                    propertiesStream.close();
                }
            }
        } catch (IOException e) {
            Logger logger = Loggers.getCoreLogger();
            logger.warn("Failed to read configuration properties", e);
        }
    }

    private ConfigProperties() {
        // prevent instantiation
    }

    /**
     * Get mandatory property. Report an error when this property is not found.
     *
     * @param key
     *            the name of the property
     * @return String the value of the property
     * @exception MinetraException
     *                when the property is not found
     */
    protected static String getRequired(String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            // Error 2302 carries the missing key as its argument.
            throw new MinetraException(MinetraException.MISSING_PROPERTY_VALUE, key);
        }
        return value;
    }

    /**
     * Retrieve a required property value from the config properties.
     *
     * @param propertyName
     *            the name of the required property
     * @return the value of the specified property
     * @throws MinetraException
     *             when the property could not be found
     */
    public static String get(String propertyName) {
        return getRequired(propertyName);
    }

    /**
     * Retrieve an optional property value. Null is returned if the specified
     * property is not found.
     *
     * @param propertyName
     *            the name of the optional property
     * @return the value of the specified property, or null if not found
     */
    public static String getOptional(String propertyName) {
        return properties.getProperty(propertyName);
    }

    /**
     * Retrieve a required boolean property.
     *
     * @param propertyName
     *            the name of the required property
     * @return true iff the specified property value was "true", ignoring case
     * @throws MinetraException
     *             when the property can not be found
     */
    public static boolean getBoolean(String propertyName) {
        // An absent key throws. A present value other than "true" (any case), including an empty
        // one, gives false.
        return Boolean.parseBoolean(getRequired(propertyName));
    }

    /**
     * Set a property.
     * 
     * @param propertyName
     *            the name of the property to set
     * @param value
     *            the new value for the property, or <code>null</code> to remove
     *            the property
     */
    public static void put(String propertyName, String value) {
        // Properties is a Hashtable and rejects null values, so null is mapped to removal.
        if (value == null) {
            properties.remove(propertyName);
        } else {
            properties.put(propertyName, value);
        }
    }

    /**
     * @return the loaded configuration properties
     */
    public static Properties getProperties() {
        // Returns the live shared instance, not a copy. Changes made through it are seen by every
        // caller.
        return properties;
    }

}
