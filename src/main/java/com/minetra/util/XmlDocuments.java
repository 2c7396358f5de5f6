/*
 * Loads an XML file into a fully built DOM tree and checks it against an XML Schema read from the
 * classpath, not from wherever the document points. The parser reports every problem to a handler
 * that only records it, so parsing runs to the end. The first recorded problem is then thrown.
 * Warnings are recorded too, so a document with only warnings is still rejected.
 */
package com.minetra.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses configuration files that are validated against a namespace-less schema
 * found on the classpath.
 */
public final class XmlDocuments {

	private XmlDocuments() {
	}

	/**
	 * Parses the file and validates it against the schema.
	 *
	 * @param filepath the file system location of the document (or a URL)
	 * @param schemaFileName the name of the schema, as the document may reference it
	 * @param schemaResourcePath the classpath resource holding the schema
	 * @return the parsed document
	 * @throws SAXException the document is not well formed or not valid (the first problem found)
	 * @throws IOException the document or the schema cannot be read
	 */
	public static Document parseValidated(String filepath, final String schemaFileName,
			final String schemaResourcePath) throws SAXException, IOException {
		File file = new File(filepath);
		// A path to an existing file becomes a file URI; anything else, such as a URL, is handed
		// to the parser unchanged.
		String location = file.exists() ? file.toURI().toString() : filepath;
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
		// Without deferred expansion the whole tree is built during parse, so it is complete when
		// parse returns.
		parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		parser.setFeature("http://xml.org/sax/features/validation", true);
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		parser.setFeature("http://apache.org/xml/features/validation/schema", true);
		parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
		// External general and parameter entities are not included in the document.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaFileName);
		parser.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws IOException {
				// Any system id that contains the schema name, for example a relative or absolute
				// path ending in it, is served from the classpath. Returning null lets the parser
				// resolve other ids itself.
				if (systemId != null && systemId.indexOf(schemaFileName) != -1) {
					// A resource path without a leading slash is resolved relative to this class's
					// package.
					InputStream is = XmlDocuments.class.getResourceAsStream(schemaResourcePath);
					if (is == null) {
						throw new IOException("Could not find resource " + schemaResourcePath);
					}
					InputSource source = new InputSource(is);
					source.setSystemId(schemaResourcePath);
					return source;
				}
				return null;
			}
		});
		parser.parse(new InputSource(location));
		if (!errors.isEmpty()) {
			throw errors.get(0);
		}
		return parser.getDocument();
	}
}
