/*
 * Maps backup file paths to restore locations using a fixed table read from an XML file that is
 * validated against a bundled schema. The constructor takes the first old-path and new-path text
 * under each restore-path element. When an old path repeats, the last mapping wins.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurablePathMapper implements MinetraFederationFactoryIf.PathMapper {

  private final Map<String, String> pathMap = new HashMap<String, String>();
  
  public ConfigurablePathMapper(final String filepath) throws SAXException, IOException {
      
      Document document = XmlUtil.parseValidated(filepath, "minetra-configurable-restore.xsd", "/com/minetra/core/minetra-configurable-restore.xsd");
      
      NodeList pathsElements = document.getElementsByTagName("restore-path");
      for (int i = 0; i < pathsElements.getLength(); i++) {
          Element pathsNode = (Element) pathsElements.item(i);
          String oldPath = pathsNode.getElementsByTagName("old-path").item(0).getTextContent();
          String newPath = pathsNode.getElementsByTagName("new-path").item(0).getTextContent();
          pathMap.put(oldPath, newPath);
      }
  }
  
  @Override
  public String getPath(final String originalPath, final String databaseName, final String segmentId) throws IOException {
      // Lookup is by exact original path only. The database name and segment id are ignored, and
      // an unmapped path yields null.
      final String newPath = pathMap.get(originalPath);
      return newPath;
  }
 }
