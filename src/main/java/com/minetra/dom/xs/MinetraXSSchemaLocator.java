package com.minetra.dom.xs;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMInputSource;
import com.minetra.dom.loadsave.MinetraDOMLocator;
import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * 
 * Schema ids can be obtained by locating the xsi:schemaLocation or xsi:noNamespaceSchemaLocation using the
 * getSchemaLocation method. Given the schema location, possibly returns the corresponding ids using the static
 * getSchemaIds method
 */
public final class MinetraXSSchemaLocator {

	/** Generated URI for schemas with unknown namespace. */
	public static final String UNKNOWN_URI = "minetra.unknown.uri";

	private MinetraXSSchemaLocator() {
	}

	/**
	 * Returns the part of the uri starting after the URI path separator ("/"), or the complete value if there is no '/'
	 * in the string
	 */
	public static String getFileName(String uri) {
		if (uri != null) {
			int lastIndex = uri.lastIndexOf('/');
			return lastIndex != -1 ? uri.substring(lastIndex + 1) : uri;
		}
		return null;
	}

	/**
	 * picks the file names and puts them in an array, which it returns.
	 * 
	 * @param schemaLocation
	 * @return array of the schemaIds as created from the schemaLocation
	 */
	public static String[] getSchemaIds(String schemaLocation) {
		if (schemaLocation == null) {
			return new String[0];
		}

		StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");

		int numTokens = tokenizer.countTokens();
		if (numTokens == 0) {
			return new String[0];
		}

		String[] result = new String[numTokens];

		for (int k = 0; k < numTokens; k++) {
			result[k] = getFileName(tokenizer.nextToken());
		}
		return result;
	}

	/**
	 * @param schemaIds
	 * @return the schema ids separated by spaces, or null if there are none
	 */
	public static String getSchemaIds(Collection<String> schemaIds) {
		StringBuilder sb = new StringBuilder();

		Iterator<String> i = schemaIds.iterator();
		for (int k = 0; k < schemaIds.size(); k++) {
			if (k > 0) {
				sb.append(' ');
			}
			sb.append(i.next());
		}

		// An empty collection gives null rather than an empty string.
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Extracts the id of the schema from the XSDDescription. If there is a publicId, this is taken. Otherwise, the last
	 * sub-specification of the litteral system id is taken. If the description contains schema location hints, and they
	 * define no literal system Id, then the last sub-specification of the first hint is taken as id.
	 */
	public static String getSchemaId(XSDDescription description) {
		String publicId = description.getPublicId();

		// An empty public id counts as absent.
		if (publicId != null && !publicId.equals("")) {
			return publicId;
		}

		String systemId = description.getLiteralSystemId();
		// Location hints are used only when there is no literal system id.
		if (systemId == null && description.getLocationHints() != null) {
			systemId = description.getLocationHints()[0];
		}

		return getFileName(systemId);
	}

	/**
	 * Resolves the schemas of the given schema location, loading them if they are not in the catalog, and returns the
	 * no-namespace location at index 0 and the namespace/location pairs at index 1.
	 */
	public static String[] getSchemaLocation(DomCatalog catalog, String schemaLocation, String baseURI,
			DomConfiguration config) {

		String[] locations = new String[2];

		StringBuilder noNamespaceLocation = null;
		StringBuilder namespaceLocation = null;

		if (schemaLocation != null) {

			DOMErrorHandler errorHandler = config.getErrorHandler();

			StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");
			while (tokenizer.hasMoreTokens()) {
				String completeSchemaId = tokenizer.nextToken();
				String schemaId = getFileName(completeSchemaId);

				// Each token is looked up by its file name. A catalog hit skips loading entirely.
				DomSchemaDocument schemaDoc = catalog.getSchemaDocumentById(schemaId, true);

				String expandedSystemId = null;
				XMLInputSource is = null;
				if (schemaDoc == null) {
					try {
						// The user resolver gets only the literal location and the base URI.
						// expandedSystemId then stays null, so the catalog loads from the
						// resolver's input.
						if (config.getParameter("resource-resolver") != null) {
							LSResourceResolver userEntityResolver = (LSResourceResolver)config.getParameter("resource-resolver");
							is = MinetraDOMInputSource.domInputSourceToXMLInputSource(userEntityResolver.resolveResource(
									null, null, null, completeSchemaId, baseURI));
						} else {
							expandedSystemId = XMLEntityManager.expandSystemId(completeSchemaId, baseURI, false);
						}
						boolean storeInCatalog = !config.getBoolean("minetra-ignore-catalog") && config
								.getBoolean("minetra-store-schema");
						schemaDoc = catalog.getXSDocument(expandedSystemId, is, schemaId, storeInCatalog, config);
						if (schemaDoc != null) {
							if (storeInCatalog) {
								catalog.appendChild(schemaDoc);
							}
						} else {
							String message = "fileName \"" + schemaId + "\"";
							MinetraException xe = new MinetraException(MinetraException.SCHEMA_NOT_FOUND, message);
							// The exception thrown here is caught below and rethrown wrapped with
							// code 100. With a handler, the token is reported and the loop moves
							// on.
							if (errorHandler == null) {
								throw xe;
							} else {
								// The handler's return value is ignored, so the next token is
								// processed either way.
								errorHandler.handleError(new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, message, null,
										xe, null, new MinetraDOMLocator(schemaLocation, 0, 0)));
							}
						}
					} catch (Exception e) {
						String message = "Unable to load schema with URL " + " \"" + schemaId + "\"";
						if (errorHandler == null) {
							throw new MinetraException(MinetraException.INVALID_PARAMETER, e, message);
						} else {
							errorHandler.handleError(new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, message, null, e,
									null, new MinetraDOMLocator(schemaLocation, 0, 0)));
						}
					}
				}

				// Tokens that resolved to no document appear in neither result.
				if (schemaDoc != null) {
					String targetNamespace = schemaDoc.getTargetNamespace();
					if (targetNamespace == null) {
						if (noNamespaceLocation == null) {
							noNamespaceLocation = new StringBuilder();
						}
						noNamespaceLocation.append(completeSchemaId);
					} else {
						// Pairs are space-separated, as in "ns1 a.xsd ns2 b.xsd".
						if (namespaceLocation == null) {
							namespaceLocation = new StringBuilder();
						} else {
							namespaceLocation.append(' ');
						}
						namespaceLocation.append(targetNamespace);
						namespaceLocation.append(' ');
						namespaceLocation.append(completeSchemaId);
					}
				}
			}
		}

		if (noNamespaceLocation != null) {
			locations[0] = noNamespaceLocation.toString();
		}
		if (namespaceLocation != null) {
			locations[1] = namespaceLocation.toString();
		}

		return locations;
	}

	/**
	 * @return Collection of the schemaIds linked to a document from the xsi:schemaLocation attributes and the schema
	 *         location of the document. If a schema from the schema location cannot be found, its id is still added
	 *         under a generated unknown namespace key
	 */
	public static Collection<String> getSchemaIds(DomDocument document) {

		// The map is keyed by target namespace, with null for no namespace. A later id for the
		// same namespace replaces the earlier one.
		HashMap<String, String> ids = new HashMap<String, String>();
		String[] values;
		DomElement elem = document.getDocumentElement();
		StringTokenizer tokenizer = null;
		if (elem != null) {
			values = getSchemaLocation(elem);
			if (values[0] != null) {
				ids.put(null, getFileName(values[0]));
			}
			if (values[1] != null) {
				tokenizer = new StringTokenizer(values[1], " ");
				while (tokenizer.hasMoreTokens()) {
					String uri = tokenizer.nextToken();
					if (tokenizer.hasMoreTokens()) {
						ids.put(uri, getFileName(tokenizer.nextToken()));
					} else {
						// An odd token count leaves a namespace without a location.
						throw new MinetraException(MinetraException.SCHEMA_LOCATION_ERROR,
								"use noNamespaceSchemaLocation attribute when declaring location without namespace");
					}
				}
			}
		}

		String schemaLocation = document.getSchemaLocation();

		// Only documents that belong to a library have their stored schema location resolved
		// against the catalog.
		if (schemaLocation != null && document.getOwnerLibrary() != null) {
			tokenizer = new StringTokenizer(schemaLocation, " ");
			while (tokenizer.hasMoreTokens()) {
				String completeId = tokenizer.nextToken();
				String schemaId = getFileName(completeId);

				DomCatalog catalog = document.getCatalog();
				DomSchemaDocument schemaDoc = catalog.getSchemaDocumentById(schemaId, true);
				if (schemaDoc == null) {
					// try loading the schema from its location without storing it
					try {

						// A loading failure is ignored here; the id is then kept under a generated
						// unknown key.
						schemaDoc = catalog.getXSDocument(completeId, null, schemaId, false, document
								.getDomConfig());
					} catch (Exception e) {
					}
				}

				if (schemaDoc == null) {
					// Appending the map size makes each unknown key distinct. For example, with
					// two entries present the key becomes "minetra.unknown.uri2".
					ids.put(UNKNOWN_URI + ids.size(), schemaId);
				} else {
					ids.put(schemaDoc.getTargetNamespace(), schemaId);
				}
			}
		}

		// Values come back in HashMap order, not in attribute order.
		return ids.values();
	}

	/**
	 * @param elem
	 * @return the value for the xsi:noNamespaceSchemaLocation at index 0 and the xsi:schemaLocation at index 1; a
	 *         value that was not set is null
	 */
	public static String[] getSchemaLocation(Element elem) {
		String value0 = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation");

		// The DOM returns an empty string for an absent attribute, and that empty string is mapped
		// to null here.
		if (value0.length() == 0) {
			value0 = null;
		}
		String value1 = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");

		if (value1.length() == 0) {
			value1 = null;
		}
		return new String[] {value0, value1};
	}

}
