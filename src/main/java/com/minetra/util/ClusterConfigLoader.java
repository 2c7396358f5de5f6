package com.minetra.util;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class for loading <b>X-Hive/DB</b> cluster config files.<br/>
 * Static {@link #loadConfig(String)} validates and loads a cluster config file.<br/>
 * {@link #createDatabaseFromFile} and {@link #createDatabaseFromSource} create a database
 * with the segments and files described by a cluster config file.
 *
 */

public class ClusterConfigLoader
{
    /**
     * May be null, in which case log discards messages.
     */
    private PrintStream out;

    public ClusterConfigLoader(PrintStream out)
    {
        this.out = out;
    }

    /**
     * Create database and all segments using the specified xml configuration file
     * @param federation the federation to create the database in
     * @param databaseName the name of the new database
     * @param adminPwd password for database admin
     * @param configFile config file in xml format. Default cluster config loaded if null
     * @return the new database
     * @throws SAXException if there were XML parsing errors
     * @throws IOException if there has been an I/O error
     */
    public MinetraDatabaseIf createDatabaseFromFile(MinetraFederationIf federation, String databaseName, String adminPwd, String configFile) throws SAXException, IOException
    {
        // A null configFile loads the packaged default configuration.
        Document configDocument = loadConfig(configFile);
        return createDatabase(federation, databaseName, adminPwd, configDocument);
    }
    
    /**
     * Create database and all segments from the given config file
     * @param configDocument the parsed config document
     * @param federation  the target federation to create the database in
     * @param databaseName the name of the new database
     * @param adminPwd password for database admin
     * @return the new database
     */
    private MinetraDatabaseIf createDatabase(MinetraFederationIf federation, String databaseName, String adminPwd, Document configDocument) {
        // The default segment comes with the database, so it is built before the other segments.
        MinetraDatabaseIf database = buildDatabase(federation, configDocument, databaseName, adminPwd);
        createSegments(database, configDocument);
        return database;
    }

    /**
     * Create database and all segments using the specified xml configuration from input source
     * @param federation target federation for the database
     * @param databaseName the name of the new database
     * @param adminPwd password for database admin
     * @param configSource configuration source. Default cluster config loaded if null
     * @return the new database
     * @throws SAXException if there were XML parsing errors
     * @throws IOException if there has been an I/O error
     */
    public MinetraDatabaseIf createDatabaseFromSource(MinetraFederationIf federation, String databaseName, String adminPwd, InputSource configSource) throws SAXException, IOException
    {
        if (configSource == null) {
            // The cast picks the String overload; a null source loads the packaged default.
            return createDatabaseFromFile(federation, databaseName, adminPwd, (String) null);
        }
        else {
            Document configDocument = parse(configSource);
            return createDatabase(federation, databaseName, adminPwd, configDocument);
        }
    }

    private void log(String message)
    {
        if (out != null)
            out.println(message);
    }

    /**
     * Create database with its default segment from config file
     * @param configDocument the parsed cluster configuration
     * @param federation target federation
     * @param databaseName the name of the new database
     * @param adminPwd password for database admin
     * @return the target database
     */
    private MinetraDatabaseIf buildDatabase(MinetraFederationIf federation, Document configDocument, String databaseName, String adminPwd)
    {
        // Searches the whole document. If several segments have id "default", the last one's path,
        // size and files are used.
        NodeList nl = configDocument.getElementsByTagName("segment");
        Element defaultSegmentElement = null;
        String path = null;
        long maxSize = 0;
        NodeList nl2;
        Element element;
        for (int i = 0; i < nl.getLength(); i++) {
            element = (Element) nl.item(i);
            String id = element.getAttribute("id");
            if (id.equals("default")) {
                defaultSegmentElement = element;

                path = element.getAttribute("path");
                // getAttribute returns "" for a missing attribute; an empty path is passed on as
                // null.
                if ("".equals(path))
                    path = null;
                // A missing or non-numeric max-size throws NumberFormatException.
                maxSize = Long.parseLong(element.getAttribute("max-size"));
                boolean temporary = isTemporary(element);
                if (temporary) {
                    // Rejected before the database is created, so nothing is left behind.
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "default segment cannot be temporary");
                }
            }
        }

        // Without a default segment element, the database gets a null path and max size 0.
        log("Creating segment default");
        logDatabaseFile(path, maxSize);
        MinetraDatabaseIf database = federation.createDatabase(databaseName, adminPwd, path, maxSize);
        MinetraSegmentIf defaultSegment = database.getDefaultSegment();

        if (defaultSegmentElement != null) {
            // Includes file elements at any depth below the segment.
            nl2 = defaultSegmentElement.getElementsByTagName("file");
            for (int j = 0; j < nl2.getLength(); j++) {
                element = (Element) nl2.item(j);
                addSegmentFile(defaultSegment, element);
            }
        }
        return database;
    }

    private void logDatabaseFile(String path, long maxSize)
    {
        log("Creating database file");
        if (path != null)
            log("\t- path = " + path);
        // A max size of 0 is logged as unlimited.
        log("\t- max size = " + maxSize + (maxSize==0 ? " (unlimited)" : ""));
    }

    private void logSegmentSettings(Element element)
    {
        String filePath = element.getAttribute("path");
        long maxSize = Long.parseLong(element.getAttribute("max-size"));
        logDatabaseFile(filePath, maxSize);
    }

    private void addSegmentFile(MinetraSegmentIf segment, Element element)
    {
            // Logging runs first and also parses max-size, so a bad value fails before addFile.
            logSegmentSettings(element);

            String filePath = element.getAttribute("path");
            if ("".equals(filePath))
                filePath = null;
            long fileMaxSize = Long.parseLong(element.getAttribute("max-size"));
            segment.addFile(filePath, fileMaxSize);
    }

    private void createSegments(MinetraDatabaseIf database, Document configDocument)
    {
        NodeList nl = configDocument.getElementsByTagName("segment");
        Element element;
        for (int i = 0; i < nl.getLength(); i++) {
            element = (Element) nl.item(i);
            String id = element.getAttribute("id");
            // Segments with id "temporary" are skipped, and "default" was handled by
            // buildDatabase.
            if (!id.equals("default") && !id.equals("temporary")) {
                String path = element.getAttribute("path");
                if ("".equals(path))
                    path = null;
                long maxSize = Long.parseLong(element.getAttribute("max-size"));
                boolean temporary = isTemporary(element);

                log("Creating segment : " + id);
                logSegmentSettings(element);

                MinetraSegmentIf segment;
                // The temporary attribute, not the id, decides whether a temporary data segment is
                // created.
                if (temporary) {
                    segment = database.createTemporaryDataSegment(id, path, maxSize);
                }
                else {
                    segment = database.createSegment(id, path, maxSize);
                }

                NodeList nl2 = element.getElementsByTagName("file");
                for (int j = 0; j < nl2.getLength(); j++) {
                    Element fileElement = (Element) nl2.item(j);
                    addSegmentFile(segment, fileElement);
                }
            }
        }
    }

    private boolean isTemporary(Element element)
    {
        String value = element.getAttribute("temporary");
        // Only "true" and "1" count; other spellings such as "TRUE" or "yes" mean not temporary.
        return "true".equals(value) || "1".equals(value);
    }
    
    /**
     * Loads <b>X-Hive/DB</b> cluster configuration file.
     * The result is the parsed DOM of the cluster configuration file:
     * it contains a description of the segments and segment files.
     * @param configFileLocation an URI or file path specifying the location of the cluster configuration file.
     * If null, the packaged <i>/com/minetra/util/default-clustering.xml</i> is loaded.
     * @return an XML Document containing the parsed DOM of the cluster configuration file.
     * @throws SAXException if there were XML parsing errors
     * @throws IOException if there has been an I/O error
     */
    public static Document loadConfig(String configFileLocation) throws SAXException, IOException
    {
        InputSource is = null;
        if (configFileLocation == null)
            is = getDefaultConfigSource();
        else {
            File configFile = new File(configFileLocation);
            // An existing local path becomes a file URI; anything else is used unchanged as the
            // system id.
            if (configFile.exists())
                configFileLocation = configFile.toURI().toString();
            is = new InputSource(configFileLocation);
        }
        try {
            return parse(is);
        }
        catch (MinetraClusteringConfigurationException xcce) {
            throw xcce;
        } 
    }
    
    /**
     * Parses cluster configuration file.
     * @param is the source to the cluster configuration file
     * @return an XML Document containing the parsed DOM of the cluster configuration file.
     * @throws SAXException if there were XML parsing errors
     * @throws IOException if there has been an I/O error
     */
    public static Document parse(InputSource is) throws SAXException, IOException
    {
        final List<SAXParseException> validationDetected = new ArrayList<SAXParseException>();
        final DOMParser parser = new DOMParser();
        // Every error, fatal error and warning is collected instead of stopping the parse. Even
        // one warning makes parse throw.
        parser.setErrorHandler(new ErrorHandler()
        {
            public void error(SAXParseException exception) {
                validationDetected.add(exception);
            }
            public void fatalError(SAXParseException exception) {
                validationDetected.add(exception);
            }
            public void warning(SAXParseException exception) {
                validationDetected.add(exception);
            }
        });
        // Builds the full DOM at parse time instead of expanding nodes on access.
        parser.setFeature( "http://apache.org/xml/features/dom/defer-node-expansion", false );
        // Validation against the clustering schema is always on.
        parser.setFeature( "http://xml.org/sax/features/validation", true );
        parser.setFeature( "http://xml.org/sax/features/namespaces", true );
        parser.setFeature("http://apache.org/xml/features/validation/schema", true);
        parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
        // configuration files may not pull in external entities
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Elements without a namespace are validated against this schema name, which the entity
        // resolver maps to the packaged copy.
        parser.setProperty( "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", "minetra-clustering.xsd" );
        parser.setEntityResolver(new EntityResolver(){
              public InputSource resolveEntity(String publicId, String systemId)
              {
                  // Any system id containing the schema name is served from the class path.
                  // Returning null leaves other entities to the parser's default resolution.
                  if (systemId.indexOf("minetra-clustering.xsd") != -1)
                      return getSchemaSource();
                  return null;
              }
         });
         
        parser.parse(is);
        if (validationDetected.size() > 0) {
            throw new MinetraClusteringConfigurationException(validationDetected);
        }
        return parser.getDocument();
    }

    private static InputSource openResource(String resourceName)
    {
        // Resource names are absolute from the class path root.
        InputStream is = ClusterConfigLoader.class.getResourceAsStream( resourceName );
        if ( is == null ) {
            throw new MinetraException( MinetraException.INTERNAL_ERROR, "Could not find resource " + resourceName );
        }
        return new InputSource(is);
    }

    private static InputSource getSchemaSource() {
        InputSource source = openResource("/com/minetra/util/minetra-clustering.xsd");
        // The system id gives the parser a base and a location for messages about the schema.
        source.setSystemId("/com/minetra/util/minetra-clustering.xsd");
        return source;
    }

    private static InputSource getDefaultConfigSource() {
        return openResource("/com/minetra/util/default-clustering.xml");
    }
}
