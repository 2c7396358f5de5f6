package com.minetra.dom.xs;

import com.minetra.core.parser.MinetraXNIException;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMInputSource;
import com.minetra.dom.loadsave.MinetraDOMLocator;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves DTDs and XML Schemas, storing them in or getting them from the
 * catalog if possible and desired.
 */
public class MinetraXSEntityResolver implements XMLEntityResolver {

	private final DomCatalog catalog;
	private final DomConfiguration config;
	private final DOMErrorHandler errorHandler;

	/**
	 * Creates a new entity resolver using the catalog of the configuration. Storing Schemas is driven by
	 * configuration options
	 * 
	 * @param errorHandler null or the error handler as set by the user.
	 */
	public MinetraXSEntityResolver(DOMErrorHandler errorHandler, DomConfiguration config) {
		this(errorHandler, config, config.getCatalog());
	}

	/**
	 * Creates a new entity resolver. Storing Schemas is driven by configuration options, and always on if there is
	 * no configuration
	 * 
	 * @param errorHandler null or the error handler as set by the user.
	 */
	public MinetraXSEntityResolver(DOMErrorHandler errorHandler, DomConfiguration config, DomCatalog catalog) {
		this.catalog = catalog;
		this.config = config;
		this.errorHandler = errorHandler;
	}

	/**
	 * Resolves XML Schemas and DTDs. The following steps are performed: <br>
	 * 1. Unless the catalog is ignored, find a schema document in the catalog with a matching schemaId obtained from
	 * the PublicId or from the filename of the schema, or else by namespace <br>
	 * 2. If step 1 fails, use the resource resolver of the user, if it was set, for resolving the entity <br>
	 * 3. If step 2 fails and storing is enabled, load the schema from the user input or from the expanded systemId
	 * and append it to the catalog. <br>
	 * 4. If no schema document was found, return the input of the user resolver, which may be null.
	 */
	@Override
	public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws IOException {
		// Only an XSDDescription marks an XML Schema request; anything else is treated as a DTD.
		// This decides both where the id comes from and whether the result is serialized with
		// toXml or toDtdString.
		boolean isXMLSchema = resourceIdentifier instanceof XSDDescription;

		String schemaId = isXMLSchema ? MinetraXSSchemaLocator.getSchemaId((XSDDescription)resourceIdentifier)
				: resourceIdentifier.getPublicId();

		DomSchemaDocument schemaDoc = null;
		LSInput userResolvedInput = null;
		XMLInputSource userInputSource = null;

		try {
			// Step 1
			if (config == null || !config.getBoolean("minetra-ignore-catalog")) {
				if (schemaId != null) {
					schemaDoc = catalog.getSchemaDocumentById(schemaId, true);
				} else {
					String namespace = resourceIdentifier.getNamespace();
					if (namespace != null) {
						schemaDoc = catalog.getSchemaDocumentByNamespace(namespace, true);
					}
				}
			}

			// Step 2
			if (schemaDoc == null && config != null) {
				LSResourceResolver userEntityHandler = (LSResourceResolver)config.getParameter("resource-resolver");
				if (userEntityHandler != null) {
					userResolvedInput = userEntityHandler.resolveResource(null, resourceIdentifier.getNamespace(),
							resourceIdentifier.getPublicId(), resourceIdentifier.getLiteralSystemId(),
							resourceIdentifier.getBaseSystemId());
					userInputSource = MinetraDOMInputSource.domInputSourceToXMLInputSource(userResolvedInput);
				}
			}

			// Step 3
			if (schemaDoc == null && storeXMLSchemaInCatalog()) {

				// uri stays null when the user resolver supplied input, so the catalog loads from
				// that input instead of the system id.
				String uri = null;
				if (userInputSource == null) {
					if (resourceIdentifier.getExpandedSystemId() == null) {
						// no location to load the schema from
						return null;
					}
					// A malformed expanded system id throws MalformedURLException here, which the
					// catch below reports through handleMessage.
					uri = new URL(resourceIdentifier.getExpandedSystemId()).toString();
				}
				boolean storeSchemaInCatalog = true;
				schemaDoc = catalog.getXSDocument(uri,userInputSource, schemaId, storeSchemaInCatalog, config);
				if (schemaDoc != null && storeSchemaInCatalog) {
					catalog.appendChild(schemaDoc);
				}
			}

		} catch (Exception e) {
			// Every failure in steps 1 to 3 ends up here. If the handler lets processing continue,
			// resolution goes on with whatever schemaDoc was found so far.
			handleMessage(e, getMessage(resourceIdentifier, e));
		}

		if (schemaDoc == null) {
			// No catalog document was found, so the user's input is returned as is, possibly null.
			return userInputSource;
		}

		// System and base ids from the user's input take precedence over those of the request, so
		// relative references resolve against the location the user reported.
		String systemId = userResolvedInput == null ? resourceIdentifier.getLiteralSystemId() : userResolvedInput
				.getSystemId();

		String baseSystemId = userResolvedInput == null ? resourceIdentifier.getBaseSystemId() : userResolvedInput
				.getBaseURI();
		String schemaString = isXMLSchema ? schemaDoc.toXml() : schemaDoc.toDtdString();

		// The schema text is handed over in memory, so the parser does not read from systemId.
		return new XMLInputSource(resourceIdentifier.getPublicId(), systemId, baseSystemId, new StringReader(
				schemaString), schemaDoc.getEncoding());

	}

	/**
	 * With no configuration, storing is always on. Otherwise it needs minetra-store-schema on, the
	 * catalog not ignored, and minetra-store-schema-only-internal-subset either undefined or off.
	 */
	private boolean storeXMLSchemaInCatalog() {
		if (config == null) {
			return true;
		}
		if (!config.getBoolean("minetra-store-schema")) {
			return false;
		}
		if (config.getBoolean("minetra-ignore-catalog")) {
			return false;
		}
		// The contains check keeps getBoolean from being asked for a parameter this configuration
		// does not define.
		if (config.getParameterNames().contains("minetra-store-schema-only-internal-subset")
				&& config.getBoolean("minetra-store-schema-only-internal-subset")) {
			return false;
		}
		return true;
	}

	/**
	 * The constructor's handler wins over the configuration's. Without a handler, or when it
	 * returns false, the exception is rethrown: IOException and RuntimeException unchanged, other
	 * exceptions wrapped in MinetraXNIException.
	 */
	private void handleMessage(Exception e, String message) throws IOException {
		DOMErrorHandler handler = null;
		if (errorHandler != null) {
			handler = errorHandler;
		} else if (config != null) {
			handler = config.getErrorHandler();
		}
		boolean shouldContinue = false;
		if (handler != null) {
			shouldContinue = handler.handleError(new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, message, null, e, null,
					new MinetraDOMLocator(catalog)));
		}
		if (!shouldContinue && e != null) {
			if (e instanceof IOException) {
				throw (IOException)e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			throw new MinetraXNIException(message, e);
		}
	}

	private String getMessage(XMLResourceIdentifier resourceIdentifier, Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append("Entity resolver error: ");
		sb.append("\n " + "BaseSystemId      = " + resourceIdentifier.getBaseSystemId());
		sb.append("\n " + "PublicId          = " + resourceIdentifier.getPublicId());
		sb.append("\n " + "LiteralSystemId   = " + resourceIdentifier.getLiteralSystemId());
		sb.append("\n " + "ExpandedSystemId  = " + resourceIdentifier.getExpandedSystemId());
		if (resourceIdentifier instanceof XSDDescription) {
			sb.append("\n " + "TargetNamespace   = " + ((XSDDescription)resourceIdentifier).getTargetNamespace());
		}
		if (e != null) {
			sb.append("\n " + "Exception message = " + e.getMessage());
		}
		return sb.toString();
	}
}
