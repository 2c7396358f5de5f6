/*
 * Serialization error that always carries the SERIALIZER_CONFIGURATION_ERROR code, with an
 * optional cause and an optional message kept as its only parameter.
 */
package com.minetra.xquery.serialization;

import javax.xml.namespace.QName;

public class SerializerConfigurationException extends SerializationException {
    private static final QName CONFIGURATION_ERROR = new QName("SERIALIZER_CONFIGURATION_ERROR");

    public SerializerConfigurationException() {
        super(CONFIGURATION_ERROR);
    }

    public SerializerConfigurationException(Throwable cause) {
        super(CONFIGURATION_ERROR, cause);
    }

    public SerializerConfigurationException(String message) {
        super(CONFIGURATION_ERROR, message);
    }

    public SerializerConfigurationException(String message, Throwable cause) {
        // The message becomes the first parameter, so format prints it on a line after the code.
        super(CONFIGURATION_ERROR, cause, new Object[]{message});
    }
}
