package com.minetra.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.util.XmlDocuments;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A PathMapper implementation that reads a configuration file for mapping a database's library path from the original location to a new one.
 * Example of the file:
 *
 * <?xml version="1.0"?>
 * <restore-paths>
 *     <restore-path>
 *         <old-path>/root/old/library</old-path>
 *         <new-path>/root/new/library</new-path>
 *     </restore-path>
 * </restore-paths>
 */

public class ConfigurablePathMapper implements MinetraFederationFactoryIf.PathMapper {

    /**
     * Keys are the exact old-path text, so paths written differently, such as with a trailing
     * slash, do not match.
     */
    private final Map<String, String> pathMapping;

    /**
     * Initializes the pathMapping map.
     *
     * @param filepath The path of the configuration file
     */
    public ConfigurablePathMapper(final String filepath) throws SAXException, IOException {
        pathMapping = new HashMap<String, String>();

        Document restorePathsDocument =
                XmlDocuments.parseValidated(filepath, configurableRestoreSchemaFileName, configurableRestoreSchemaFilePath);
        final NodeList pathsElements = restorePathsDocument.getElementsByTagName("restore-path");

        for (int pathIndex = 0; pathIndex < pathsElements.getLength(); ++pathIndex) {
            final Element pathsElement = (Element) pathsElements.item(pathIndex);
            final NodeList oldPathElements = pathsElement.getElementsByTagName("old-path");
            // Only the first old-path and new-path of each entry are used; if either element is
            // missing, item(0) is null and the next line throws.
            final Node oldPathNode = oldPathElements.item(0);
            // getTextContent keeps any surrounding whitespace, and paths are not trimmed, so
            // indented text will not match.
            final String oldPath = oldPathNode.getTextContent();
            final NodeList newPathElements = pathsElement.getElementsByTagName("new-path");
            final Node newPathNode = newPathElements.item(0);
            final String newPath = newPathNode.getTextContent();
            // A repeated old path keeps the new path from the later entry.
            pathMapping.put(oldPath, newPath);
        }
    }

    /**
     * @param originalPath  The original path of the xdb file
     * @param databaseName  The database the library belongs to
     * @param segmentId     The segment id of the library
     * @return the mapped path, or null if the original path is not configured
     */
    @Override
    public String getPath(final String originalPath, final String databaseName, final String segmentId) throws IOException {
        // Only originalPath is looked up; databaseName and segmentId do not affect the result.
        // Null means the path is not mapped.
        return pathMapping.get(originalPath);
    }

    /** Schema file for the Restore Configuration xml file */
    private static final String configurableRestoreSchemaFileName = "minetra-configurable-restore.xsd";
    /** Location of the schema file on the class path */
    private static final String configurableRestoreSchemaFilePath = "/com/minetra/core/minetra-configurable-restore.xsd";
}
