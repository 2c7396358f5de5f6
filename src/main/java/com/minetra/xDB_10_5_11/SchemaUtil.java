package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.ParseConfig;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Schema related utilities.
 *
 */
public final class SchemaUtil {
    private SchemaUtil() {
        // Prevent instantiation.
    }

    /**
     * Returns the filename part of an URI (i.e. everything after the last '/' character).
     *
     * @param uri
     *            An URI
     * @return The filename part of the URI
     */
    public static String getFileName(String uri) {
        // Null in gives null out. With no '/', the whole string is returned. A trailing '/' gives
        // "", e.g. "file:/a/b/x.xsd" -> "x.xsd" and "file:/a/" -> "".
        if (uri != null) {
            int i = uri.lastIndexOf('/');
            if (i != -1)
                return uri.substring(i + 1);
            else
                return uri;
        } else {
            return null;
        }
    }

    /**
     * Splits a schemaLocation list (i.e. the value of the xsi:schemaLocation attribute) into a list of file names (i.e. the last components of a file: URI).
     *
     * @param schemaLocation
     *            A schemaLocation
     * @return An array of file names, empty in case of a null parameter
     */
    public static String[] splitSchemaFileNames(String schemaLocation) {
        if (schemaLocation == null) {
            return new String[] {};
        } else {
            // Only single spaces separate tokens, so tabs and newlines stay inside a token. Runs
            // of spaces yield no empty tokens. Every token, namespace URIs included, is cut to its
            // last path component.
            StringTokenizer st = new StringTokenizer(schemaLocation, " ");
            int n = st.countTokens();
            // An empty or all-space value also gives an empty array.
            if (n == 0) {
                return new String[] {};
            } else {
                String[] names = new String[n];
                for (int i = 0; i < n; i++) {
                    names[i] = getFileName(st.nextToken());
                }
                return names;
            }
        }
    }

    /**
     * Joins several schema ids together.
     *
     * @param schemaIds
     *            some schema ids
     * @return the joined ids
     */
    public static String joinSchemaIds(Collection<String> schemaIds) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = schemaIds.iterator();
        // The iterator is advanced exactly size() times, so the collection must not change during
        // the loop.
        for (int x = 0; x < schemaIds.size(); x++) {
            if (x > 0) {
                sb.append(' ');
            }
            sb.append(i.next());
        }
        // An empty collection gives null rather than "".
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Produces the key of the schema described by an input source description.
     *
     * @param des
     *            An input source description
     * @return The id of the grammar
     */
    public static String getSchemaKey(XSDDescription des) {
        // Assume the pub id to be the reference key
        String key = des.getPublicId();
        // A non-empty public id is returned as is. Only the fallback ids are cut to their file
        // name, and the key stays null if none is available.
        if (key == null || key.equals("")) {
            key = des.getLiteralSystemId();

            // Try using hints to work out the file name of the schema
            if (key == null && des.getLocationHints() != null) {
                // Only the first hint is used. A non-null hints array is expected to hold at least
                // one entry.
                key = des.getLocationHints()[0];
            }

            // Just use the file name.
            key = getFileName(key);
        }
        return key;
    }

    /**
     * Loads the schemas specified in <code>schemaSources</code> that are not yet present in the catalog. The file name portion of the schema's location id is used as its key. Loaded schemas are
     * stored in the catalog unless <code>minetra-ignore-catalog</code> is set or <code>minetra-store-schema</code> is not set.
     *
     * @param catalog
     *            the catalog to load the schemas in
     * @param schemaSources
     *            registers schemas specified in this collection
     * @param baseURI
     *            the base URI to resolve the system ids against
     * @param config
     *            configuration parameters that specify the way schemas are loaded
     * @return values for the xsi:noNamespaceSchemaLocation and xsi:schemaLocation attributes, built from the schemas that were found or loaded
     */
    public static String[] loadSchemas(DomCatalog catalog, String schemaSources, String baseURI, ParseConfig config) {
        // Slot 0 holds the noNamespaceSchemaLocation value and slot 1 the schemaLocation value.
        // Each stays null if no matching schema was found or loaded.
        String[] locs = new String[2];
        StringBuilder noNSLocs = null; // will initialize lazily
        StringBuilder nsLocs = null; // will initialize lazily

        if (schemaSources != null) {
            DOMErrorHandler errHandler = config.getErrorHandler();
            StringTokenizer st = new StringTokenizer(schemaSources, " ");
            while (st.hasMoreTokens()) {
                String completeId = st.nextToken();
                String fileName = getFileName(completeId);

                // The lookup uses the file name only, so ids that differ only in their directory
                // resolve to the same catalog entry.
                DomSchemaDocument schema = catalog.getSchemaDocumentById(fileName, true);
                String expandedSystemId = null;
                XMLInputSource in = null;

                // this schema was not present in the catalog, load it ourselves
                if (schema == null) {
                    try {
                        // Exactly one source reaches loadSchema. With a resolver, the input source
                        // is set and expandedSystemId stays null. Without one, the id is expanded
                        // against baseURI and in stays null.
                        if (config.getParameter("resource-resolver") != null) {
                            LSResourceResolver resolver = (LSResourceResolver) config.getParameter("resource-resolver");
                            in = LSInputImpl.toXmlInputSource(resolver.resolveResource(null, null, null, completeId, baseURI));
                        } else {
                            expandedSystemId = XMLEntityManager.expandSystemId(completeId, baseURI, false);
                        }
                        // Storing needs minetra-store-schema set and minetra-ignore-catalog not set.
                        boolean storeInCatalog = !config.getBoolean("minetra-ignore-catalog") && config.getBoolean("minetra-store-schema");
                        schema = catalog.getXSDocument(expandedSystemId, in, fileName, storeInCatalog, config);
                        // Schema was successfully loaded.
                        if (schema != null) {
                            if (storeInCatalog) {
                                catalog.appendChild(schema);
                            }
                        } else {
                            String uri = "fileName \"" + fileName + "\"";
                            MinetraException ex = new MinetraException(MinetraException.SCHEMA_NOT_FOUND, uri);
                            // Without a handler, this exception is caught by the catch below and
                            // rethrown wrapped as error 100.
                            if (errHandler == null) {
                                throw ex;
                            } else {
                                // With a handler the loop goes on. This token contributes no
                                // location because schema stays null.
                                errHandler.handleError(new DOMErrorImpl(DOMError.SEVERITY_ERROR, uri, null, ex, null, new DomLocatorImpl(schemaSources, 0, 0)));
                            }
                        }
                    } catch (Exception e) {
                        String uri = "Unable to load schema with URL  \"" + fileName + "\"";
                        // Any failure here aborts the whole call when no handler is set. Otherwise
                        // the token is reported and skipped.
                        if (errHandler == null) {
                            throw new MinetraException(MinetraException.INVALID_PARAMETER, e, uri);
                        } else {
                            errHandler.handleError(new DOMErrorImpl(DOMError.SEVERITY_ERROR, uri, null, e, null, new DomLocatorImpl(schemaSources, 0, 0)));
                        }
                    }
                }
                // the schema was found or loaded
                if (schema != null) {
                    // The output uses the complete id as given, not the file name key.
                    String targetNS = schema.getTargetNamespace();
                    if (targetNS == null) {
                        if (noNSLocs == null) {
                            noNSLocs = new StringBuilder();
                        }
                        noNSLocs.append(completeId);
                    } else {
                        // Pairs are written as "ns1 id1 ns2 id2", with single spaces between them.
                        if (nsLocs == null) {
                            nsLocs = new StringBuilder();
                        } else {
                            nsLocs.append(' ');
                        }
                        nsLocs.append(targetNS);
                        nsLocs.append(' ');
                        nsLocs.append(completeId);
                    }
                }
            }
        }
        if (noNSLocs != null) {
            locs[0] = noNSLocs.toString();
        }
        if (nsLocs != null) {
            locs[1] = nsLocs.toString();
        }

        return locs;
    }

    /**
     * Collects information about the schemas that are required for validation of the specified document.
     *
     * @param document
     *            A document
     * @return file names of schemas required for validation.
     */
    public static Collection<String> collectSchemaIds(DomDocument document) {
        // The map is keyed by target namespace, with null for no namespace. A later entry for the
        // same namespace replaces an earlier one, so each namespace yields at most one file name.
        Map<String, String> schemas = new HashMap<String, String>();

        // Get xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes
        DomElement e = document.getDocumentElement();
        StringTokenizer st;

        if (e != null) {
            String[] schemaLocations = getSchemaLocationAttrs(e);
            if (schemaLocations[0] != null) {
                schemas.put(null, getFileName(schemaLocations[0]));
            }
            if (schemaLocations[1] != null) {
                st = new StringTokenizer(schemaLocations[1], " ");
                while (st.hasMoreTokens()) {
                    String uri = st.nextToken();
                    // Entries come in namespace/location pairs. An odd token count throws error
                    // 3022.
                    if (st.hasMoreTokens()) {
                        schemas.put(uri, getFileName(st.nextToken()));
                    } else {
                        throw new MinetraException(MinetraException.SCHEMA_LOCATION_ERROR, "use noNamespaceSchemaLocation attribute when declaring location without namespace");
                    }
                }
            }
        }

        // Get and add schemas that have been associated with the document.
        String schemaLocation = document.getSchemaLocation();
        // Associated schemas are only considered for documents that have an owner.
        if (schemaLocation != null && document.getOwner() != null) {
            st = new StringTokenizer(schemaLocation, " ");
            while (st.hasMoreTokens()) {
                // Look the schema up in the catalog, parse it if it is absent
                String completeId = st.nextToken();
                String schemaKey = getFileName(completeId);
                DomCatalog catalog = document.getCatalog();
                DomSchemaDocument schema = catalog.getSchemaDocumentById(schemaKey, true);

                // A schema loaded here is not stored in the catalog. Load failures are ignored so
                // that the file name is still recorded.
                if (schema == null) {
                    try {
                        schema = catalog.getXSDocument(completeId, null, // ..try to parse specified file name,
                                schemaKey, // ..keyed by the file name
                                false, // ..dont store the schema in the catalog.
                                document.getDomConfig());
                    } catch (Exception ex) {
                        // Ignore, we'll just take the schema key the user specified
                    }
                }

                if (schema == null) {
                    // The current map size makes each unknown entry's key distinct. For example,
                    // with 2 entries the key is "minetra.unknown.uri2". The literal matches
                    // UNKNOWN_URI_PREFIX.
                    schemas.put("minetra.unknown.uri" + schemas.size(), schemaKey);
                } else {
                    String uri = schema.getTargetNamespace();
                    if (uri != null) {
                        // Because this runs after the attributes are read, an associated schema
                        // replaces an attribute entry with the same namespace.
                        schemas.put(uri, schemaKey);
                    } else {
                        schemas.put(null, schemaKey);
                    }
                }
            }
        }
        // This is the map's values view, in no defined order.
        return schemas.values();
    }

    /**
     * Gets the values of the the xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes of the specified element.
     *
     * @param e
     *            An element
     * @return The attribute values, null-valued if an attribute was not specified.
     */
    public static String[] getSchemaLocationAttrs(Element e) {
        // getAttributeNS returns "" for an absent attribute, so absent and empty values both map
        // to null.
        String nons = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation");
        if (nons.length() == 0) {
            nons = null;
        }
        String ns = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
        if (ns.length() == 0) {
            ns = null;
        }
        return new String[] { nons, ns };
    }

    /**
     * Key prefix for schemas whose target namespace could not be determined.
     */
    public static final String UNKNOWN_URI_PREFIX = "minetra.unknown.uri";
}
