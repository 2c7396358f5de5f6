package com.minetra.xquery.serialization;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Option keys are QNames with no namespace, named after the serialization parameters, for example
 * "indent". QName equality compares namespace and local part, so any QName with no namespace and
 * the same name reaches the same option.
 */
public interface SerializationOptions {
    QName BYTE_ORDER_MARK = new QName("byte-order-mark");
    QName CDATA_SECTION_ELEMENTS = new QName("cdata-section-elements");
    QName DOCTYPE_PUBLIC = new QName("doctype-public");
    QName DOCTYPE_SYSTEM = new QName("doctype-system");
    QName ENCODING = new QName("encoding");
    QName ESCAPE_URI_ATTRIBUTES = new QName("escape-uri-attributes");
    QName HTML_VERSION = new QName("html-version");
    QName INCLUDE_CONTENT_TYPE = new QName("include-content-type");
    QName INDENT = new QName("indent");
    QName ITEM_SEPARATOR = new QName("item-separator");
    QName MEDIA_TYPE = new QName("media-type");
    QName METHOD = new QName("method");
    QName NORMALIZATION_FORM = new QName("normalization-form");
    QName OMIT_XML_DECLARATION = new QName("omit-xml-declaration");
    QName STANDALONE = new QName("standalone");
    QName SUPPRESS_INDENTATION = new QName("suppress-indentation");
    QName UNDECLARE_PREFIXES = new QName("undeclare-prefixes");
    QName USE_CHARACTER_MAPS = new QName("use-character-maps");
    QName VERSION = new QName("version");

    /**
     * Determine if an option value is valid
     *
     * @param id    the option to check.
     * @param value the value the option is to be set to.
     * @return <code>true</code> if the value is valid, <code>false</code> if not.
     */
    boolean isValidValue(QName id, Object value);

    /**
     * Get the value of the specified option.
     *
     * @param id the name of the option to retrieve
     * @return the value of the specified option or <code>null</code> if nothing was set.
     */
    Object getValue(QName id);

    /**
     * Gets the previous set names.
     *
     * @return a list of previous set names.
     */
    Collection<QName> getSetNames();

    /**
     * Checks if a given name is a supported option.
     *
     * @param id the option to check.
     * @return <code>true</code> if the option is supported.
     */
    boolean isSupported(QName id);

    /**
     * Returns all changed names.
     *
     * @return the names that have been changed
     */
    Collection<QName> getChangedNames();

    /**
     * Sets the value for the specified option.
     *
     * @param id    the name of the option
     * @param value the new value for the option.
     */
    void setValue(QName id, Object value);
}
