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
 * Utility class for creating clustered databases according to an XML configuration file.
 */

public class ClusteringConfigLoader {

	/**
	 * The name of the xsd schema file used to validate the clustering configuration file.
	 */
	private static final String CLUSTERING_SCHEMA_NAME = "minetra-clustering.xsd";

	/**
	 * The resource location of the xsd schema used to validate the clustering configuration file.
	 */
	private static final String CLUSTERING_SCHEMA_RESOURCE = "/com/minetra/util/" + CLUSTERING_SCHEMA_NAME;

	/**
	 * The resource location of the default clustering options.
	 */
	private static final String DEFAULT_CLUSTERING_RESOURCE = "/com/minetra/util/default-clustering.xml";

	/**
	 * The max-size attribute in the configuration file.
	 */
	private static final String MAX_SIZE_ATTR = "max-size";

	/**
	 * The path attribute in the configuration file.
	 */
	private static final String PATH_ATTR = "path";

	/**
	 * The id attribute in the configuration file.
	 */
	private static final String ID_ATTR = "id";

	/**
	 * The temporary attribute in the configuration file.
	 */
	private static final String TEMPORARY_ATTR = "temporary";

	/**
	 * The file element in the configuration file.
	 */
	private static final String FILE_ELEMENT = "file";

	/**
	 * The segment element in the configuration file.
	 */
	private static final String SEGMENT_ELEMENT = "segment";

	/**
	 * May be null, in which case logMessage prints nothing.
	 */
	private PrintStream out;

	/**
	 * Set a printstream for logging progress.
	 * @param out stream for progress messages, may be null
	 */
	public ClusteringConfigLoader(PrintStream out) {
		this.out = out;
	}

	/**
	 * Creates a new clustered database according to a clustering options XML file.
	 *
	 * @param federation                 The federation in which the new database is created
	 * @param databaseName               The name of the new database
	 * @param adminPwd                   The administrator password for the new database
	 * @param clusteringDefinitionSource The name of XML file containing the clustering options. If this value is
	 *                                   <code>null</code>, a default configuration is loaded. The default database
	 *                                   configuration is located in <code>/com/minetra/util/default-clustering.xml</code>.
	 *                                   The clustering XML file used than to set up a database is validated against the
	 *                                   schema file <code>com/minetra/util/minetra-clustering.xsd</code> and should be
	 *                                   compliant with this.
	 * @return the newly created database
	 * @throws SAXException an error occurs
	 * @throws IOException an error occurs
	 */
	public MinetraDatabaseIf createDatabase(MinetraFederationIf federation, String databaseName, String adminPwd,
			String clusteringDefinitionSource) throws SAXException, IOException {
		Document configDocument = loadConfig(clusteringDefinitionSource);
		return buildDatabase(federation, databaseName, adminPwd, configDocument);
	}

	private MinetraDatabaseIf buildDatabase(MinetraFederationIf federation, String databaseName, String adminPwd,
			Document configDocument) {
		// The default segment is made together with the database, before createSegments adds the
		// others to it.
		MinetraDatabaseIf database = createDatabaseFromDocument(federation, configDocument, databaseName, adminPwd);
		createSegments(database, configDocument);
		return database;
	}

	/**
	 * Creates a new clustered database according to a clustering options XML file.
	 *
	 * @param federation                 The federation in which the new database is created
	 * @param databaseName               The name of the new database
	 * @param adminPwd                   The administrator password for the new database
	 * @param clusteringDefinitionSource The clustering options as a SAX InputSource
	 * @return the newly created database
	 * @throws SAXException an error occurs
	 * @throws IOException an error occurs
	 */
	public MinetraDatabaseIf createDatabaseFromSource(MinetraFederationIf federation, String databaseName,
			String adminPwd, InputSource clusteringDefinitionSource) throws SAXException, IOException {
		// A null source falls back to the bundled default configuration, the same as a null file
		// name.
		if (clusteringDefinitionSource == null) {
			return createDatabase(federation, databaseName, adminPwd, (String) null);
		}

		Document configDocument = parseConfig(clusteringDefinitionSource);
		return buildDatabase(federation, databaseName, adminPwd, configDocument);
	}

	private void logMessage(String message) {
		if (out != null) out.println(message);
	}

	/**
	 * Creates a database using the default segment parameters contained in the <code>Document</code>
	 * as parsed from the configuration file.
	 * <p>
	 * If a default segment param is set use it otherwise use defaults in underlying API level.
	 *
	 * @param federation     The federation to which the database is added
	 * @param configDocument the document containing configuration elements
	 * @param databaseName   the name of the database
	 * @param adminPwd       The administrator password for the new database
	 * @return the newly created database.
	 */
	private MinetraDatabaseIf createDatabaseFromDocument(MinetraFederationIf federation, Document configDocument,
			String databaseName, String adminPwd) {
		// All segment elements are scanned in document order; if several have id default, the last
		// one wins. Without one the database gets a null path and max size 0, which is logged as
		// unlimited.
		NodeList segmentNodes = configDocument.getElementsByTagName(SEGMENT_ELEMENT);
		Element defaultSegmentElement = null;
		String path = null;
		long maxSize = 0L;
		for (int i = 0; i < segmentNodes.getLength(); i++) {
			Element element = (Element) segmentNodes.item(i);
			String id = element.getAttribute(ID_ATTR);
			if (id.equals("default")) {
				defaultSegmentElement = element;
				path = element.getAttribute(PATH_ATTR);
				// An empty or absent path attribute is passed on as null.
				if ("".equals(path)) {
					path = null;
				}
				// max-size must be present and hold a decimal long, or Long.parseLong throws
				// NumberFormatException.
				maxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
				boolean temporary = isTemporary(element);
				// The default segment is created with the database itself and may not be
				// temporary.
				if (temporary) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER,
							"default segment cannot be temporary");
				}
			}
		}
		logMessage("Creating segment default");
		logDatabaseFileInfo(path, maxSize);
		MinetraDatabaseIf database = federation.createDatabase(databaseName, adminPwd, path, maxSize);
		MinetraSegmentIf defaultSegment = database.getDefaultSegment();
		if (defaultSegmentElement != null) {
			// getElementsByTagName matches all descendant file elements, not only direct children.
			NodeList fileNodes = defaultSegmentElement.getElementsByTagName(FILE_ELEMENT);
			for (int j = 0; j < fileNodes.getLength(); j++) {
				Element fileElement = (Element) fileNodes.item(j);
				addSegmentFile(defaultSegment, fileElement);
			}
		}
		return database;
	}

	private void logDatabaseFileInfo(String path, long maxSize) {
		logMessage("Creating database file");
		if (path != null) {
			logMessage("\t- path = " + path);
		}
		logMessage("\t- max size = " + maxSize + (maxSize == 0L ? " (unlimited)" : ""));
	}

	private void logSegmentInfo(Element element) {
		// Logs the raw attribute, so an empty path is printed as an empty value rather than
		// omitted.
		String filePath = element.getAttribute(PATH_ATTR);
		long maxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
		logDatabaseFileInfo(filePath, maxSize);
	}

	private void addSegmentFile(MinetraSegmentIf segment, Element element) {
		logSegmentInfo(element);
		String filePath = element.getAttribute(PATH_ATTR);
		if ("".equals(filePath)) {
			filePath = null;
		}
		long fileMaxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
		segment.addFile(filePath, fileMaxSize);
	}

	/**
	 * Iterates the document and creates segments contained within.
	 *
	 * @param database       database
	 * @param configDocument the document containing configuration elements
	 */
	private void createSegments(MinetraDatabaseIf database, Document configDocument) {
		NodeList segmentNodes = configDocument.getElementsByTagName(SEGMENT_ELEMENT);
		for (int i = 0; i < segmentNodes.getLength(); i++) {
			Element element = (Element) segmentNodes.item(i);
			String id = element.getAttribute(ID_ATTR);
			// The default segment was built in createDatabaseFromDocument. Segments with id
			// temporary are never created here.
			if (!id.equals("default") && !id.equals("temporary")) {
				String path = element.getAttribute(PATH_ATTR);
				if ("".equals(path)) {
					path = null;
				}
				long maxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
				boolean temporary = isTemporary(element);
				logMessage("Creating segment : " + id);
				logSegmentInfo(element);
				MinetraSegmentIf segment;
				if (temporary) {
					segment = database.createTemporaryDataSegment(id, path, maxSize);
				} else {
					segment = database.createSegment(id, path, maxSize);
				}
				NodeList fileNodes = element.getElementsByTagName(FILE_ELEMENT);
				for (int j = 0; j < fileNodes.getLength(); j++) {
					Element fileElement = (Element) fileNodes.item(j);
					addSegmentFile(segment, fileElement);
				}
			}
		}
	}

	private boolean isTemporary(Element element) {
		String value = element.getAttribute(TEMPORARY_ATTR);
		// Accepts the forms true and 1; any other value, including an absent attribute, means not
		// temporary.
		return "true".equals(value) || "1".equals(value);
	}

	/**
	 * Loads the configuration file and prepares the structure for use.
	 * The location is either a file system reference or an {@link ClusteringConfigLoader#DEFAULT_CLUSTERING_RESOURCE}
	 * resource. The resulting {@link org.w3c.dom.Document} is checked against a schema specified in
	 * {@link ClusteringConfigLoader#CLUSTERING_SCHEMA_NAME} schema file.
	 *
	 * @param configFileLocation the file system location of the configuration file.
	 * @return the document which contains the parsed config file.
	 * @throws SAXException            an problem with the parsing.
	 * @throws IOException             an error parsing or reading from the file.
	 */
	public static Document loadConfig(String configFileLocation) throws SAXException, IOException {
		InputSource is;
		if (configFileLocation == null) {
			is = getDefaultConfigSource();
		} else {
			File configFile = new File(configFileLocation);
			// An existing file path becomes a file URI. Any other string is used unchanged as a
			// system id, such as a URL.
			if (configFile.exists()) {
				configFileLocation = configFile.toURI().toString();
			}
			is = new InputSource(configFileLocation);
		}

		try {
			return parseConfig(is);
		} catch (MinetraClusteringConfigurationException xcce) {
			/* rethrown as is */
			throw xcce;
		}
	}

	public static Document parseConfig(InputSource is) throws SAXException, IOException {
		// Warnings, errors and fatal errors are all collected. Any single one of them fails the
		// load.
		final List<SAXParseException> errors = new ArrayList<SAXParseException>();
		DOMParser parser = new DOMParser();
		parser.setErrorHandler(new ErrorHandler() {
			@Override
			public void error(SAXParseException e) {
				errors.add(e);
			}

			@Override
			public void fatalError(SAXParseException e) {
				errors.add(e);
			}

			@Override
			public void warning(SAXParseException e) {
				errors.add(e);
			}
		});
		// Nodes are built fully during parsing rather than on first access.
		parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		parser.setFeature("http://xml.org/sax/features/validation", true);
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		parser.setFeature("http://apache.org/xml/features/validation/schema", true);
		parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
		// external entities in the configuration document are not expanded
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// We want to specify that the schema being used a namespace-less schema
		// If we had specified two schemas, say "x y z", then this means y and z
		// are both noNamespace schemas
		parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", CLUSTERING_SCHEMA_NAME);

		// we only want to resolve the minetra-clustering schema file (though others like xml and xsi may be referenced in the doc)
		parser.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Any system id containing the schema name is served from the classpath resource.
				// Returning null leaves other ids to default resolution.
				if (systemId.indexOf(CLUSTERING_SCHEMA_NAME) != -1) {
					return getSchemaSource();
				}
				return null;
			}
		});

		parser.parse(is);
		// Parsing can finish with recorded problems; they are reported together in one exception.
		if (errors.size() > 0) {
			throw new MinetraClusteringConfigurationException(errors);
		}
		return parser.getDocument();
	}

	/**
	 * Creates a new InputSource given a resource name.
	 *
	 * @param resourceName name of the resource to load
	 * @return an inputSource for the named resource
	 */
	private static InputSource openResource(String resourceName) {
		InputStream is = ClusteringConfigLoader.class.getResourceAsStream(resourceName);
		if (is == null) {
			// A resource missing from the classpath fails at once with error 2.
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Could not find resource " + resourceName);
		}
		return new InputSource(is);
	}

	/**
	 * Gets the InputSource of the XML-schema to check the clustering configuration XML file.
	 *
	 * @return the input-source of the configuration
	 */
	private static InputSource getSchemaSource() {
		InputSource source = openResource(CLUSTERING_SCHEMA_RESOURCE);
		// Gives the schema a system id, which the parser uses in error locations and as the base
		// for relative references.
		source.setSystemId(CLUSTERING_SCHEMA_RESOURCE);
		return source;
	}

	/**
	 * Gets the InputSource for the default configuration {@link ClusteringConfigLoader#DEFAULT_CLUSTERING_RESOURCE}
	 * resource.
	 *
	 * @return the InputSource for the default configuration
	 */
	private static InputSource getDefaultConfigSource() {
		return openResource(DEFAULT_CLUSTERING_RESOURCE);
	}
}
