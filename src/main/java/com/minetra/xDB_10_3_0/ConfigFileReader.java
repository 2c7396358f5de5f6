package com.minetra.xDB_10_3_0;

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

/**
 * Utility methods to read a xml file to an object
 *
 */
public final class ConfigFileReader {
  /**
   * One context is shared by all calls. An Unmarshaller is created per call because JAXB
   * unmarshallers are not thread-safe.
   */
  private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);

  private ConfigFileReader() {
  }

  /**
   * Read the content of the file.
   * @param file the input file to be read
   */
  public static Object readDocument(File file) throws JAXBException, FileNotFoundException {
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      InputStream is = new FileInputStream(file);
      try {
        // Assumes the root unmarshals to a JAXBElement, and returns the value it wraps.
        JAXBElement<?> element = (JAXBElement<?>) unmarshaller.unmarshal(is);
        return element.getValue();
      } finally {
        try {
          is.close();
        } catch (IOException e) {
          // An exception thrown here replaces any exception from unmarshalling.
          throw new MinetraException(MinetraException.IO_ERROR, e);
        }
      }
  }
}
