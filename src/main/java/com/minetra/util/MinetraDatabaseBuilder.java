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
 * Create a database (and all its segments and files) based on an XML
 * configuration file.
 */

public class MinetraDatabaseBuilder {
	/** Name of the schema file to use for validation */
	private static final String SYSTEM_ID = "minetra-clustering.xsd";

	/** Path to the schema file, as a classpath resource */
	private static final String SCHEMA_RESOURCE_NAME = "/com/minetra/util/minetra-clustering.xsd";

	/** Path to the default configuration file, as a classpath resource */
	private static final String DEFAULT_CONFIG_RESOURCE_NAME = "/com/minetra/util/default-clustering.xml";

	// Attributes
	private static final String MAX_SIZE_ATTR = "max-size";
	
	private static final String PATH_ATTR = "path";
	
	private static final String ID_ATTR = "id";
	
	private static final String TEMPORARY_ATTR = "temporary";
	
	// Elements
	private static final String FILE_ELEM = "file";

	private static final String SEGMENT_ELEM = "segment";

	private PrintStream out;

	/**
	 * Create an instance that, when calling any the buildDatabase methods, will
	 * print progress on the given stream. The stream may be null, in which case
	 * no progress information will be printed.
	 * 
	 * @param out
	 *            The stream to send the progress messages to, or null for no
	 *            output
	 */
	public MinetraDatabaseBuilder(PrintStream out) {
		this.out = out;
	}

	/**
	 * Create a database based on the given configuration file. If passed a
	 * null filename, the default configuration resource will be used.
	 * 
	 * @param federation
	 *            The federation to create the databases in
	 * @param databaseName
	 *            The name of the database to create
	 * @param adminPwd
	 *            The administrator password to use for the new database
	 * @param configFile
	 *            The name of the configuration XML file to use for creation of
	 *            the database, or null for the default XML file
	 * @return The created database
	 * @throws IOException
	 *             When an I/O error occurs while reading the configuration file
	 * @throws SAXException
	 *             When an error occured while parsing the configuration file
	 */
	public MinetraDatabaseIf buildDatabase(MinetraFederationIf federation, String databaseName, String adminPwd, String configFile) throws SAXException, IOException {
		// A null file name makes getDocument use the default configuration resource.
		Document configDocument = getDocument(configFile);
		return buildDatabaseWithDocument(federation, databaseName, adminPwd, configDocument);
	}

	/**
	 * Create a database based on the given configuration document object
	 * model.
	 * 
	 * @param federation
	 *            The federation to create the databases in
	 * @param databaseName
	 *            The name of the database to create
	 * @param adminPwd
	 *            The administrator password to use for the new database
	 * @param configDocument
	 *            Configuration document
	 * @return The created database
	 */
	private MinetraDatabaseIf buildDatabaseWithDocument(MinetraFederationIf federation, String databaseName, String adminPwd, Document configDocument) {
		// The database is created together with its default segment before any other segment can
		// be added to it.
		MinetraDatabaseIf database = buildDatabaseAndDefaultSegment(federation, configDocument, databaseName, adminPwd);
		buildSegments(database, configDocument);
		return database;
	}

	/**
	 * Create a database based on the given InputSource for the configuration
	 * file to use.
	 * 
	 * @param federation
	 *            The federation to create the databases in
	 * @param databaseName
	 *            The name of the database to create
	 * @param adminPwd
	 *            The administrator password to use for the new database
	 * @param configSource
	 *            The InputSource to use, or null for the default XML file
	 * @return The created database
	 * @throws IOException
	 *             When an I/O error occurs while reading the configuration file
	 * @throws SAXException
	 *             When an error occured while parsing the configuration file
	 */
	public MinetraDatabaseIf buildDatabaseWithInputSource(MinetraFederationIf federation, String databaseName, String adminPwd, InputSource configSource)
			throws SAXException, IOException {
		// A null source falls back to the default configuration resource through buildDatabase.
		if (configSource == null)
			return buildDatabase(federation, databaseName, adminPwd, null);
		Document configDocument = parseConfigurationFile(configSource);
		return buildDatabaseWithDocument(federation, databaseName, adminPwd, configDocument);
	}

	private void verboseMessage(String message) {
		if (out != null)
			out.println(message);
	}

	// When creating the default segment we also actually create the database,
	// so there's special handling.
	private MinetraDatabaseIf buildDatabaseAndDefaultSegment(MinetraFederationIf federation, Document configDocument,
			String databaseName, String adminPwd) {
		// getElementsByTagName returns segment elements anywhere in the document, in document
		// order. If several have id "default", the last one wins.
		NodeList nl = configDocument.getElementsByTagName(SEGMENT_ELEM);
		Element defaultSegmentElement = null;
		String path = null;
		// Without a "default" segment, createDatabase gets a null path and max size 0, which is
		// printed as unlimited.
		long maxSize = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			String id = element.getAttribute(ID_ATTR);
			if (id.equals("default")) {
				defaultSegmentElement = element;
				path = element.getAttribute(PATH_ATTR);
				// getAttribute returns "" for an absent attribute, so an absent or empty path is
				// passed on as null.
				if ("".equals(path)) {
					path = null;
				}
				// max-size must parse as a long; an absent attribute gives "" and a
				// NumberFormatException.
				maxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
				boolean temporary = getTemporary(element);
				// A temporary default segment aborts the build before the database is created.
				if (temporary) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER, "default segment cannot be temporary");
				}
			}
		}
		verboseMessage("Creating segment default");
		printFileInfo(path, maxSize);
		// Files of the default segment are added only after the database exists.
		MinetraDatabaseIf database = federation.createDatabase(databaseName, adminPwd, path, maxSize);
		MinetraSegmentIf defaultSegment = database.getDefaultSegment();
		if (defaultSegmentElement != null) {
			NodeList nl2 = defaultSegmentElement.getElementsByTagName(FILE_ELEM);
			for (int j = 0; j < nl2.getLength(); j++) {
				Element fileElement = (Element) nl2.item(j);
				addFile(defaultSegment, fileElement);
			}
		}
		return database;
	}

	private void printFileInfo(String path, long maxSize) {
		verboseMessage("Creating database file");
		if (path != null)
			verboseMessage("\t- path = " + path);
		verboseMessage("\t- max size = " + maxSize + (maxSize == 0 ? " (unlimited)" : ""));
	}

	private void printFileInfo(Element element) {
		String filePath = element.getAttribute(PATH_ATTR);
		long maxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
		printFileInfo(filePath, maxSize);
	}

	private void addFile(MinetraSegmentIf segment, Element element) {
		printFileInfo(element);
		String filePath = element.getAttribute(PATH_ATTR);
		if ("".equals(filePath)) {
			filePath = null;
		}
		long fileMaxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
		segment.addFile(filePath, fileMaxSize);
	}

	private void buildSegments(MinetraDatabaseIf database, Document configDocument) {
		NodeList nl = configDocument.getElementsByTagName(SEGMENT_ELEM);
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			String id = element.getAttribute(ID_ATTR);
			// The default segment was created with the database. Segments with id "temporary" are
			// never created here.
			if (id.equals("default") || id.equals("temporary"))
				continue;
			String path = element.getAttribute(PATH_ATTR);
			if ("".equals(path)) {
				path = null;
			}
			long maxSize = Long.parseLong(element.getAttribute(MAX_SIZE_ATTR));
			boolean temporary = getTemporary(element);
			verboseMessage("Creating segment : " + id);
			printFileInfo(element);
			MinetraSegmentIf segment;
			if (temporary) {
				segment = database.createTemporaryDataSegment(id, path, maxSize);
			}
			else {
				segment = database.createSegment(id, path, maxSize);
			}
			// Matches file elements at any depth below this segment.
			NodeList nl2 = element.getElementsByTagName(FILE_ELEM);
			for (int j = 0; j < nl2.getLength(); j++) {
				Element fileElement = (Element) nl2.item(j);
				addFile(segment, fileElement);
			}
		}
	}

	private boolean getTemporary(Element element) {
		String value = element.getAttribute(TEMPORARY_ATTR);
		// Only "true" or "1" count; an absent attribute reads as "" and gives false.
		return "true".equals(value) || "1".equals(value);
	}

	/**
	 * Get a document for the given configuration file. If passed a null
	 * filename, the default configuration resource will be used.
	 * 
	 * @param configFileLocation
	 *            The name of the configuration XML file, or null for the
	 *            default XML file
	 * @return The XML document representing the configuration source
	 * @throws IOException
	 *             When an I/O error occurs while reading the configuration file
	 * @throws SAXException
	 *             When an error occured while parsing the configuration file
	 */
	public static Document getDocument(String configFileLocation) throws SAXException, IOException {
		InputSource is = null;
		if (configFileLocation == null)
			// use the default configuration resource
			is = getDefaultConfig();
		else {
			// use the URI of an existing file, otherwise take the location
			// as the system id
			File configFile = new File(configFileLocation);
			// File.exists resolves a relative path against the working directory, and toURI makes
			// it an absolute file URI.
			if (configFile.exists())
				configFileLocation = configFile.toURI().toString();
			is = new InputSource(configFileLocation);
		}
		try {
			return parseConfigurationFile(is);
		} catch (MinetraClusteringConfigurationException xcce) {
			throw xcce;
		}
	}

	/**
	 * Parse a configuration file with the given input source, and validate it
	 * against the cluster configuration XML schema
	 * 
	 * @param is
	 *            The InputSource for the configuration file
	 * @return Document object, parsed from the input source
	 * @throws SAXException
	 *             When an error occured while parsing the configuration file
	 * @throws IOException
	 *             When an I/O error occurs while reading the configuration file
	 */
	public static Document parseConfigurationFile(InputSource is) throws SAXException, IOException {
		// Problems are collected rather than thrown at once, so every validation message is
		// reported together. Warnings also reject the file.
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
		// Deferred node expansion is off, so the returned document is fully built.
		parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		parser.setFeature("http://xml.org/sax/features/validation", true);
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		// Validates against the XML schema with full schema checking.
		parser.setFeature("http://apache.org/xml/features/validation/schema", true);
		parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
		// do not resolve external entities in the configuration file
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The schema is named even when the document does not reference one, so every
		// configuration is validated. The name matches SYSTEM_ID, which the resolver below maps to
		// the bundled schema.
		parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", "minetra-clustering.xsd");
		parser.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Any system id containing the schema name gets the classpath copy. Returning null
				// leaves other entities to the parser's default resolution.
				if (systemId.indexOf(SYSTEM_ID) != -1)
					return getSchema();
				return null;
			}
		});

		parser.parse(is);
		// Any collected warning, error or fatal error rejects the configuration.
		if (errors.size() > 0)
			throw new MinetraClusteringConfigurationException(errors);
		return parser.getDocument();
	}

	private static InputSource getResourceAsInputSource(String resourceName) {
		InputStream is = MinetraDatabaseBuilder.class.getResourceAsStream(resourceName);
		// A missing classpath resource fails with MinetraException code 2.
		if (is == null)
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Could not find resource " + resourceName);
		return new InputSource(is);
	}

	private static InputSource getSchema() {
		InputSource source = getResourceAsInputSource(SCHEMA_RESOURCE_NAME);
		// A stream-based source has no location of its own, so the resource path is given as its
		// system id.
		source.setSystemId(SCHEMA_RESOURCE_NAME);
		return source;
	}

	private static InputSource getDefaultConfig() {
		return getResourceAsInputSource(DEFAULT_CONFIG_RESOURCE_NAME);
	}
}
