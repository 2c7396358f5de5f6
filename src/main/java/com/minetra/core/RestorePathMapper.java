package com.minetra.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.util.XmlDocuments;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
MinetraFederationFactoryIf.PathMapper which maps paths from a configuration file
 */
public class RestorePathMapper implements MinetraFederationFactoryIf.PathMapper {
	private final Map<String,String> restoredPaths = new HashMap<>();

	private static final String schemaFileName = "minetra-configurable-restore.xsd";
	private static final String schemaResourcePath = "/com/minetra/core/" + schemaFileName;

	/**
	Create PathMapper based on configuration file. Throws SAXException or IOException
	if file cannot be found, cannot be validated, or does not contain valid information
	@param filepath to file containing configuration
	 */
	public RestorePathMapper(String filepath) throws SAXException, IOException {
		// The file is validated against the schema loaded from the classpath before any element is
		// read.
		Document document = XmlDocuments.parseValidated(filepath, schemaFileName, schemaResourcePath);
		NodeList pathsElements = document.getElementsByTagName("restore-path");
		for(int i = 0; i < pathsElements.getLength(); i++){
			Element pathsNode = (Element) pathsElements.item(i);
			// Only the first old-path and new-path inside each restore-path are used. A repeated
			// old-path replaces the earlier mapping.
			String oldPath = pathsNode.getElementsByTagName("old-path").item(0).getTextContent();
			String newPath = pathsNode.getElementsByTagName("new-path").item(0).getTextContent();
			restoredPaths.put(oldPath, newPath);
		}
	}

	@Override
	public String getPath(String originalPath, String databaseName, String segmentId) throws IOException {
		// Exact match on the original path only. The database name and segment id play no part,
		// and unmapped paths yield null.
		return restoredPaths.get(originalPath);
	}
}
