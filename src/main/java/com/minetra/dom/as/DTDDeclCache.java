package com.minetra.dom.as;

import com.minetra.dom.DomElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The DTDDecl parses the DTD elements more efficiently than doing it each time we need DTD info.
 */
public class DTDDeclCache {

    /**
     * Parsing runs once, lazily, on the first lookup.
     */
    private boolean initialized;
    private final DomSchemaDocument dtdDoc;
    private final Map<String, List<AttrDeclCache>> eltAttrInfo = new HashMap<String, List<AttrDeclCache>>(); // maps an element name to a List of AttrDeclCache
    private final Map<EltAttrName, AttrDeclCache> eltAttrAttrInfo = new HashMap<EltAttrName, AttrDeclCache>(); // maps from one pair (eltName + attrName) to an AttrDeclCache
    private final Map<String, EltDeclCache> eltInfo = new HashMap<String, EltDeclCache>();
    private final DTDDeclCache parentCache;

    protected DTDDeclCache(final DomSchemaDocument dtdDoc) {
        this(dtdDoc, null);
    }

    /**
     * The parentCache corresponds to the DTD being referenced by
     * the (internal) DTD subset of this DTD.
     * @param dtdDoc
     * @param parentCache
     */
    protected DTDDeclCache(final DomSchemaDocument dtdDoc, final DTDDeclCache parentCache) {
        this.dtdDoc = dtdDoc;
        this.parentCache = parentCache;
    }

    /**
     * expensive initialization. Parse all elements and attributes
     */
    private void initialize() {
        if (!initialized) {
            @SuppressWarnings("unchecked")
            final Iterator<DomElement> declIterator = dtdDoc.getDeclarationIterator(true);
            while (declIterator.hasNext()) {
                final DomElement declaration = declIterator.next();
                // Element declarations without a name are ignored; attribute declarations are kept
                // only when they carry ext:element.
                if (declaration.getTagName().equals("element") && declaration.hasAttribute("name")) {
                    addElementDecl(declaration);
                }
                if (declaration.getTagName().equals("attribute") && declaration.hasAttribute("ext:element")) {
                    addAttributeDecl(declaration);
                }
            }
        }

        initialized = true;
    }

    private void addElementDecl(final DomElement declaration) {
        final ASElementDeclImpl decl = new ASElementDeclImpl(declaration, dtdDoc, false);
        final EltDeclCache cache = decl.initializeCache();
        // A later element declaration with the same name replaces the earlier one.
        eltInfo.put(decl.getObjectName(), cache);
    }

    private void addAttributeDecl(final DomElement declaration) {
        final ASAttributeDeclImpl decl = new ASAttributeDeclImpl(declaration, dtdDoc, false);
        String attrName = decl.getObjectName();
        String eltName = decl.getOwnerElementName();
        // Attribute declarations without an owner element name are dropped.
        if (eltName != null) {
            AttrDeclCache cache = decl.initializeCache();
            // For a repeated element and attribute pair, this map keeps the last declaration while
            // the list below keeps both.
            eltAttrAttrInfo.put(new EltAttrName(eltName, attrName), cache);

            if (!eltAttrInfo.containsKey(eltName)) {
                eltAttrInfo.put(eltName, new ArrayList<AttrDeclCache>());
            }

            List<AttrDeclCache> attrList = eltAttrInfo.get(eltName);
            attrList.add(cache);
        }
    }

    /**
     * Returns the ASAttributeDeclImpls for this ASElementDeclImpl including the attributes defined in the "parent"
     * DTDs. So each ASAttributeDeclImpl declares an attribute of a specific type (CDATA, ID, IDREF, Enumeration, ...)
     * 
     * @return an Iterator over the attributes
     */
    public Iterator<AttrDeclCache> getAttributes(final String eltName) {
        // Only the parent's own declarations are merged here, not those of the parent's parent.
        initialize();

        List<AttrDeclCache> localResult = getAttributesList(eltName);

        if (parentCache == null) {
            return localResult.iterator();
        } else {
            final List<AttrDeclCache> parentResult = parentCache.getAttributesList(eltName);
            if (parentResult.isEmpty()) return localResult.iterator();
            if (localResult.isEmpty()) return parentResult.iterator();

            // Where both caches declare the same attribute, the local entry stays, since addAll
            // does not replace an equal element; the result order is not the declaration order.
            final HashSet<AttrDeclCache> mergedResult = new HashSet<AttrDeclCache>(localResult);
            mergedResult.addAll(parentResult);
            return mergedResult.iterator();
        }
    }

    private List<AttrDeclCache> getAttributesList(final String eltName) {
        initialize();
        List<AttrDeclCache> localResult = eltAttrInfo.get(eltName);
        // An unknown element yields an empty list, never null.
        if (localResult == null) return Collections.emptyList();
        return localResult;
    }

    /**
     * Returns the AttrCache object for the attribute specified.
     * This is significantly more efficient than use the equivalent
     * {@link #getAttributes(String)} method to find the attribute required.
     * <p>
     * Note that a DOMException is not thrown if the attribute is not
     * found.
     * @param eltName Element name
     * @param attrName Attribute name
     * @return Returns attribute or <code>null</code> if not found.
     * @see AttrDeclCache
     */
    public AttrDeclCache getAttribute(final String eltName, final String attrName) {
        initialize();

        AttrDeclCache result = eltAttrAttrInfo.get(new EltAttrName(eltName, attrName));

        // A local declaration wins; the parent is asked recursively, so the whole chain is
        // searched.
        if (result == null && parentCache != null) {
            result = parentCache.getAttribute(eltName, attrName);
        }

        return result;
    }

    public EltDeclCache getElement(final String eltName) {
        initialize();

        EltDeclCache result = eltInfo.get(eltName);
        // A local declaration wins; otherwise the parent chain is searched recursively.
        if (result == null && parentCache != null) {
            result = parentCache.getElement(eltName);
        }
        return result;
    }

    /**
     * Represents a pair (ElementName, AttrName) that can be safely used
     * as a key in a HashMap to a value.
     */
    private final static class EltAttrName {
        private final String eltName;
        private final String attrName;

        private EltAttrName(final String eltName, final String attrName) {
            this.eltName = eltName;
            this.attrName = attrName;
        }

        public int hashCode() {
            // Both names are dereferenced, so neither may be null.
            return eltName.hashCode() ^ attrName.hashCode();
        }

        public boolean equals(final Object obj) {
            if (!(obj instanceof EltAttrName)) {
                return false;
            }

            EltAttrName other = (EltAttrName) obj;

            return eltName.equals(other.eltName) && attrName.equals(other.attrName);
        }
    }

}
