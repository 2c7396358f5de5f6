package com.minetra.xDB_10_5_11;

import com.minetra.core.parser.MinetraXNIException;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.ParseConfig;
import com.minetra.dom.as.DomSchemaDocument;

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
 * This class implements Xerces' <code>XMLEntityResolver</code>, used to resolve e.g.
 * DTD and schema locations during validation.
 * 
 */
public class SchemaEntityResolver implements XMLEntityResolver {
	private final DomCatalog catalog;
	private final ParseConfig config;
	private final DOMErrorHandler errorHandler;

	public SchemaEntityResolver(DOMErrorHandler errorHandler, ParseConfig config) {
		this(errorHandler, config, config.getCatalog());
	}

	public SchemaEntityResolver(DOMErrorHandler errorHandler, ParseConfig config, DomCatalog catalog) {
		this.catalog = catalog;
		this.config = config;
		this.errorHandler = errorHandler;
	}

	@Override
	public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws IOException {
		DomSchemaDocument resultDoc = null;
		boolean isXMLSchema = resourceIdentifier instanceof XSDDescription;
		// Schemas are keyed through SchemaUtil.getSchemaKey, and other entities by public id. When
		// a key exists, the namespace lookup is not tried.
		String schemaKey = isXMLSchema ? SchemaUtil.getSchemaKey((XSDDescription)resourceIdentifier) :
			resourceIdentifier.getPublicId();
		
		LSInput lsInput = null;
		XMLInputSource resultSource = null;

		try {

			// When the user set minetra-ignore-catalog to true, do not
			// consult the catalog.
			if (config == null || !config.getBoolean("minetra-ignore-catalog")) {
				if(schemaKey != null) {
					resultDoc = catalog.getSchemaDocumentById(schemaKey, true);
				} else {
					String targetNs = resourceIdentifier.getNamespace();
					if (targetNs != null) {
						resultDoc = catalog.getSchemaDocumentByNamespace(targetNs, true);
					}
				}
			}

			// Look for a resource resolver registered via the
			// DOMConfiguration parameters.
			if (resultDoc == null && config != null) {
				LSResourceResolver entityResolver = (LSResourceResolver) config
				        .getParameter("resource-resolver");
				if (entityResolver != null) {
					lsInput = entityResolver.resolveResource(null, resourceIdentifier.getNamespace(),
					        resourceIdentifier.getPublicId(), resourceIdentifier.getLiteralSystemId(), resourceIdentifier
					                .getBaseSystemId());
					resultSource = LSInputImpl.toXmlInputSource(lsInput);
				}
			}


			// Store the schema in the catalog when the configuration allows it.
			if (resultDoc == null && shouldStoreSchema()) {
				String schemaLocation = null;
				// Without resolver input an expanded system id is required. Returning null hands
				// resolution back to Xerces. A malformed id throws, and that is reported below.
				if (resultSource == null) {
					if (resourceIdentifier.getExpandedSystemId() != null)
						schemaLocation = new URL(resourceIdentifier.getExpandedSystemId()).toString();
					else
						return null;
				}
				// force parsing of external entity, and add it to the catalog
				resultDoc = catalog.getXSDocument(schemaLocation, resultSource, schemaKey, true, config);
				if (resultDoc != null) {
					// Appended so later lookups by the same key find it in the catalog.
					catalog.appendChild(resultDoc);
				}
			}
		} catch (Exception exc) {
			// If the handler lets processing continue, resultDoc may still be null and the
			// resolver's source, or null, is returned.
			String errorMessage = buildErrorMessage(resourceIdentifier, exc);
			reportException(exc, errorMessage);
		}

		if (resultDoc == null)
			return resultSource;

		// Ids come from the LSInput when one was obtained, so relative references resolve against
		// it.
		String systemId = (lsInput == null) ? resourceIdentifier.getLiteralSystemId() : lsInput.getSystemId();
		String baseURI = (lsInput == null) ? resourceIdentifier.getBaseSystemId() : lsInput.getBaseURI();
		// The stored document is re-serialized: schemas as XML, DTDs through toDtdString.
		String content = isXMLSchema ? resultDoc.toXml() : resultDoc.toDtdString();

		return new XMLInputSource(resourceIdentifier.getPublicId(), systemId, baseURI,
				new StringReader(content), resultDoc.getEncoding());

	}

	private boolean shouldStoreSchema() {
		if (config == null) {
			return true;
		}

		if (!config.getBoolean("minetra-store-schema")) {
			return false;
		}

		if (config.getBoolean("minetra-ignore-catalog")) {
			return false;
		}

		// Checked with contains first, so the flag is read only where the configuration knows the
		// name.
		if ((config.getParameterNames().contains("minetra-store-schema-only-internal-subset")
		        && config.getBoolean("minetra-store-schema-only-internal-subset"))) {
			return false;
		}

		return true;
	}

	/**
	 * Report some exception to the application via a registered
	 * <code>DOMErrorHandler</code>.
	 * 
	 * @param exception
	 *            The exception to report. Unless the handler lets processing
	 *            continue, it is rethrown.
	 * @param errorMessage
	 *            The error message to report.
	 * @throws IOException
	 *            if the reported exception is an IOException
	 */
	private void reportException(Exception exception, String errorMessage) throws IOException {
		// The handler given to the constructor takes precedence over the configuration's.
		DOMErrorHandler handler = null;
		if (errorHandler != null)
			handler = errorHandler;
		else if (config != null)
			handler = config.getErrorHandler();

		boolean fatalErrorHandled = false;
		if (handler != null) {
			fatalErrorHandled = handler.handleError(new DOMErrorImpl(DOMError.SEVERITY_ERROR, errorMessage, null,
			        exception, null, new DomLocatorImpl(catalog)));
		}

		// With no handler, or when the handler returns false, the exception is rethrown.
		// IOException and RuntimeException keep their type, and other exceptions are wrapped in
		// MinetraXNIException.
		if (!fatalErrorHandled && exception != null) {
			if (exception instanceof IOException) {
				throw (IOException) exception;
			} else if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			} else {
				throw new MinetraXNIException(errorMessage, exception);
			}
		}
	}

	private String buildErrorMessage(XMLResourceIdentifier resId, Exception ex) {
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append("Entity resolver error: ");
		msgBuilder.append("\n BaseSystemId      = " + resId.getBaseSystemId());
		msgBuilder.append("\n PublicId          = " + resId.getPublicId());
		msgBuilder.append("\n LiteralSystemId   = " + resId.getLiteralSystemId());
		msgBuilder.append("\n ExpandedSystemId  = " + resId.getExpandedSystemId());
		
		if (resId instanceof XSDDescription) {
			msgBuilder.append("\n TargetNamespace   = " + ((XSDDescription) resId).getTargetNamespace());
		}
		
		if (ex != null) {
			msgBuilder.append("\n Exception message = " + ex.getMessage());
		}
		return new String(msgBuilder);
	}
}
