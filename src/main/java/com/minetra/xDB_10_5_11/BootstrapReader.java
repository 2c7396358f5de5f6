/*
 * Parses an XML file into an object through one JAXB context built from the schema's
 * ObjectFactory. read opens the file, unmarshals the root element and returns the value wrapped
 * inside it, closing the stream whether or not parsing succeeds.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.util.JaxbContexts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public final class BootstrapReader {
    /**
     * The context is built once when the class loads and is shared by every call, which JAXB
     * allows because a JAXBContext is thread-safe.
     */
    private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);

    private BootstrapReader() {
        // Prevent instantiation
    }

    public static Object read(File file) throws JAXBException, FileNotFoundException {
        // Unmarshallers are not thread-safe, so each call creates its own from the shared context.
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // Opened before the try, so a missing file throws FileNotFoundException with no stream
        // left to close.
        InputStream is = new FileInputStream(file);
        try {
            @SuppressWarnings("unchecked")
            JAXBElement<Object> element = (JAXBElement<Object>) unmarshaller.unmarshal(is);
            // The cast holds for roots that arrive wrapped in a JAXBElement; any other root object
            // would fail here with a ClassCastException.
            return element.getValue();
        } finally {
            // A close failure becomes MinetraException 2006. If unmarshalling already failed, this
            // exception replaces the original one.
            try {
                is.close();
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
        }
    }
}
