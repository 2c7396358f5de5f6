package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomConfigBase;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMLocator;
import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Static helpers that turn xsi schema location strings into catalog schema ids, which are file
 * names only.
 */
public final class SchemaLocations {

	private SchemaLocations() {
	}

	/**
	 * Returns the file name of the given URI, that is the part behind the last
	 * slash, or the whole URI if it has no slash.
	 * 
	 * @param uri
	 *            may be null.
	 * @return null if uri is null.
	 */
	public static String getFileName(String uri) {
		if (uri == null) {
			return null;
		}
		// Find filename in URI (possibly behind the last slash)
		int lastIndex = uri.lastIndexOf('/');
		if (lastIndex != -1) {
			return (uri.substring(lastIndex + 1));
		}
		return (uri);
	}

	/**
	 * Given a String with a space-separated list of schema locations, return an
	 * array with the file names of the schema locations.
	 * 
	 * @param schemaLocation
	 *            may be null.
	 * @return non null.
	 */
	public static String[] getFileNames(String schemaLocation) {
		if (schemaLocation == null) {
			return (new String[0]);
		}
		// Only the space character separates entries; runs of spaces give no empty tokens, but
		// tabs and newlines stay inside tokens.
		final StringTokenizer st = new StringTokenizer(schemaLocation, " ");
		int numTokens = st.countTokens();
		// A string of only spaces ends up here and returns an empty array.
		if (numTokens == 0) {
			return new String[0];
		}
		final String[] result = new String[numTokens];
		for (int k = 0; k < numTokens; k++) {
			final String token = st.nextToken();
			result[k] = getFileName(token);
		}
		return result;
	}

	/**
	 * Given a collection of schema ids, join them into a single
	 * space-separated String. Returns null if the result is empty.
	 */
	public static String joinSchemaIds(Collection<String> schemaIds) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> i = schemaIds.iterator();
		// The count comes from size() and the elements from the iterator, so the collection must
		// not change during the loop.
		for (int k = 0; k < schemaIds.size(); k++) {
			if (k > 0) {
				sb.append(' ');
			}
			sb.append(i.next());
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Prefers the public id as the key and returns it whole; an empty public id counts as absent.
	 * Only the fallbacks are reduced to a file name.
	 */
	public static String getSchemaKey(XSDDescription description) {
		String key = description.getPublicId();
		if (key == null || key.equals("")) {
			key = description.getLiteralSystemId();
			// The first location hint is used only when there is no literal system id.
			if (key == null && description.getLocationHints() != null) {
				key = description.getLocationHints()[0];
			}
			// If every source is null, the key stays null.
			key = getFileName(key);
		}
		return key;
	}

	/**
	 * Resolves the provided schema locations. In practice this means that all
	 * locations are tested against the catalog and loaded, and possibly
	 * stored, if not present yet.
	 * 
	 * @param catalog
	 *            the Catalog that is used to load schemas and which may store
	 *            new schemas.
	 * @param schemaLocation
	 *            a string with space-separated schema locations that must be
	 *            resolved.
	 * @param baseURI
	 *            the base URI for schemaLocations that are relative.
	 * @param config
	 *            the configuration with the resource resolver, error handler
	 *            and catalog options.
	 * @return String array of size 2 that contains the resolved locations.
	 *         If noNamespace schema's were loaded, they can be found at index
	 *         0, otherwise this element is null. And elements with namespace
	 *         can be found at index 1, again null of not present. Neither of
	 *         the two should be able to return an empty string.
	 */
	public static String[] resolveSchemaLocations(DomCatalog catalog,
			String schemaLocation, String baseURI, DomConfigBase config) {
		String[] locations = new String[2];
		StringBuilder noNamespaceLocation = null;
		StringBuilder namespaceLocation = null;

		if (schemaLocation != null) {
			DOMErrorHandler errorHandler = config.getErrorHandler();
			final StringTokenizer st = new StringTokenizer(schemaLocation, " ");
			while (st.hasMoreTokens()) {
				final String completeSchemaId = st.nextToken();
				// Catalog lookups use the file name only, so locations that differ only in
				// directory map to the same catalog entry.
				final String schemaId = getFileName(completeSchemaId);

				// look up the schema in the catalog first
				DomSchemaDocument schemaDoc = catalog.getSchemaDocumentById(schemaId, true);
				if (schemaDoc == null) {
					try {
						String expandedSystemId = null;
						XMLInputSource is = null;
						// A configured resource resolver takes precedence. In that case
						// expandedSystemId stays null, and the resolved input source is used for
						// loading.
						if (config.getParameter("resource-resolver") != null) {
							LSResourceResolver userEntityResolver = (LSResourceResolver) config
									.getParameter("resource-resolver");
							is = LsInputSource.toXMLInputSource(userEntityResolver
									.resolveResource(null, null, null,
											completeSchemaId, baseURI));
						} else {
							expandedSystemId = XMLEntityManager.expandSystemId(
									completeSchemaId, baseURI, false);
						}
						// A schema is stored only if the catalog is in use and schema storing is
						// enabled.
						boolean storeInCatalog = !config.getBoolean("minetra-ignore-catalog")
								&& config.getBoolean("minetra-store-schema");

						schemaDoc = catalog.getXSDocument(expandedSystemId, is, schemaId,
								storeInCatalog, config);
						if (schemaDoc != null) {
							if (storeInCatalog) {
								// The loaded document is appended to the catalog only when it is
								// being stored.
								catalog.appendChild(schemaDoc);
							}
						} else {
							String message = "fileName \"" + schemaId + "\"";
							MinetraException xe = new MinetraException(MinetraException.SCHEMA_NOT_FOUND,
									message);
							// With an error handler, the failure is reported and the loop goes on
							// with the next location.
							if (errorHandler == null) {
								throw xe;
							} else {
								errorHandler.handleError(new MinetraDOMErrorImpl(org.w3c.dom.DOMError.SEVERITY_ERROR,
										message, null, xe, null,
										new MinetraDOMLocator(schemaLocation, 0, 0)));
							}
						}
					} catch (Exception e) {
						String message = "Unable to load schema with URL  \"" + schemaId + "\"";
						// Without an error handler, the first failure ends the whole resolution.
						if (errorHandler == null) {
							throw new MinetraException(MinetraException.INVALID_PARAMETER, e, message);
						} else {
							errorHandler.handleError(new MinetraDOMErrorImpl(org.w3c.dom.DOMError.SEVERITY_ERROR,
									message, null, e, null, new MinetraDOMLocator(schemaLocation, 0, 0)));
						}
					}

				}
				if (schemaDoc != null) {
					final String targetNamespace = schemaDoc.getTargetNamespace();
					if (targetNamespace == null) {
						if (noNamespaceLocation == null) {
							noNamespaceLocation = new StringBuilder();
						}
						noNamespaceLocation.append(completeSchemaId);
					} else {
						if (namespaceLocation == null) {
							namespaceLocation = new StringBuilder();
						} else {
							// Each namespace entry is a pair "namespace location", and pairs are
							// separated by spaces, for example "urn:a dir/a.xsd urn:b b.xsd".
							namespaceLocation.append(' ');
						}
						namespaceLocation.append(targetNamespace);
						namespaceLocation.append(' ');
						// The full location goes into the result, not the file name used for the
						// catalog lookup.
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
	 * Returns a Collection of all the schema IDs associated with the given
	 * document. The schema IDs are lookup-keys for schema documents stored in
	 * the catalog. The schemas that belong to a document are determined by the
	 * schemaLocation and noNamespaceSchemaLocation attributes of the document
	 * element and by the schema location recorded on the document.
	 * 
	 * @param document -
	 *            the document whose schemas are to be returned
	 * @return a Collection of String schema IDs
	 */
	public static Collection<String> getSchemaIds(DomDocument document) {
		// Keyed by target namespace, with null for no namespace. A later schema for the same
		// namespace replaces the earlier id.
		HashMap<String, String> ids = new HashMap<String, String>();

		DomElement elem = document.getDocumentElement();
		StringTokenizer st = null;
		if (elem != null) {
			String[] values = getSchemaLocationAttributes(elem);
			// no namespace schema location
			if (values[0] != null) {
				ids.put(null, getFileName(values[0]));
			}
			// schema location
			if (values[1] != null) {
				// Tokens must come in namespace/location pairs. An odd token count fails with
				// error 3022.
				st = new StringTokenizer(values[1], " ");
				while (st.hasMoreTokens()) {
					String uri = st.nextToken();
					if (!st.hasMoreTokens()) {
						throw new MinetraException(MinetraException.SCHEMA_LOCATION_ERROR,
								"use noNamespaceSchemaLocation attribute when declaring location without namespace");
					}
					ids.put(uri, getFileName(st.nextToken()));
				}
			}
		}
		// schema locations recorded on the document itself
		String schemaLocation = document.getSchemaLocation();
		// Locations recorded on the document are considered only when the document belongs to a
		// library.
		if (schemaLocation != null && document.getOwnerLibrary() != null) {
			st = new StringTokenizer(schemaLocation, " ");
			while (st.hasMoreTokens()) {
				String completeId = st.nextToken();
				String schemaId = getFileName(completeId);

				// load schema and find namespace
				DomCatalog catalog = document.getCatalog();
				DomSchemaDocument schemaDoc = catalog.getSchemaDocumentById(schemaId, true);
				if (schemaDoc == null) {
					try {
						// Loads with the location as written and no base URI, and does not store
						// the result in the catalog.
						schemaDoc = catalog.getXSDocument(completeId, null, schemaId,
								false, document.getDomConfig());
					} catch (Exception e) {
						// ignored, an unresolved schema is recorded below
					}
				}
				if (schemaDoc == null) {
					// namespace unknown, store under a generated key
					ids.put("minetra.unknown.uri" + ids.size(), schemaId);
				} else {
					ids.put(schemaDoc.getTargetNamespace(), schemaId);
				}
			}
		}
		// This is a view of the map, and its order is HashMap order.
		return ids.values();
	}

	/**
	 * Returns the schema location attributes in the XML Schema instance
	 * namespace for given element.
	 * 
	 * @param elem
	 *            dom element.
	 * @return string array of size two with first element the
	 *         noNamespaceSchemaLocation attribute value, second the
	 *         schemaLocation attribute value. Each can be null.
	 */
	public static String[] getSchemaLocationAttributes(Element elem) {
		String value0 = elem.getAttributeNS(
				"http://www.w3.org/2001/XMLSchema-instance",
				"noNamespaceSchemaLocation");
		// getAttributeNS returns an empty string for a missing attribute, so absent and empty
		// values both become null.
		if (value0.length() == 0) {
			value0 = null;
		}
		String value1 = elem.getAttributeNS(
				"http://www.w3.org/2001/XMLSchema-instance",
				"schemaLocation");
		if (value1.length() == 0) {
			value1 = null;
		}
		return new String[] { value0, value1 };
	}

}
