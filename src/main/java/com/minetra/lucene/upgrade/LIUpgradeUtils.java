/*
 * Reads an XML file into the object model bound to the schema's ObjectFactory and returns the
 * unwrapped root value, sharing one JAXB context across calls.
 */
package com.minetra.lucene.upgrade;

import com.minetra.error.MinetraException;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.util.JAXBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public final class LIUpgradeUtils {

    /**
     * Built once at class load and reused; JAXB contexts are thread-safe, whereas unmarshallers
     * are not, so each call creates its own.
     */
    private static final JAXBContext JAXB_CONTEXT = JAXBUtil.newInstance(ObjectFactory.class);

    private LIUpgradeUtils() {
    }

    /**
     * Parses the content of the xml file 
     */
    @SuppressWarnings("unchecked")
    public static Object parseXmlFile(final File file) throws JAXBException, FileNotFoundException {
        Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
        // A missing file throws FileNotFoundException here, before the try, so nothing needs
        // closing.
        InputStream is = new FileInputStream(file);
        try {
            // The cast requires the root to unmarshal as a JAXBElement wrapper; otherwise
            // ClassCastException is thrown.
            JAXBElement<?> element = (JAXBElement<?>)unmarshaller.unmarshal(is);
            return element.getValue();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // A close failure becomes MinetraException 2006 and replaces any exception already
                // thrown by the unmarshal above.
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
        }
    }
}
