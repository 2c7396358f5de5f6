package com.minetra.dom.storage;

import com.minetra.dom.DomElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cache for attribute and element declarations.
 */
public class DeclarationCache {
    private boolean initialized;
    private final DtdDocument dtdDoc;
    private final Map<String, List<AttributeDeclaration>> attributesByElement
        = new HashMap<String, List<AttributeDeclaration>>();
    private final Map<ElementAttributeKey, AttributeDeclaration> attributesByKey
        = new HashMap<ElementAttributeKey, AttributeDeclaration>();
    private final Map<String, ContentSpec> elementCaches = new HashMap<String, ContentSpec>();
    private final DeclarationCache parentCache;

    protected DeclarationCache(DtdDocument dtdDoc) {
        this(dtdDoc, null);
    }
    
    protected DeclarationCache(DtdDocument dtdDoc, DeclarationCache parentCache) {
        this.dtdDoc = dtdDoc;
        this.parentCache = parentCache;
    }
    
	private void initialize() {
	    if (!initialized) {
	        // Declarations are read lazily, on the first lookup, and only once per cache instance.
	        Iterator<DomElement> declIterator = dtdDoc.getDeclarations(true);
	        while (declIterator.hasNext()) {
	            DomElement declaration = declIterator.next();
	            // Only element declarations with a name, and attribute declarations with an
	            // ext:element owner, are registered.
	            if (declaration.getTagName().equals("element") && declaration.hasAttribute("name")) {
	                registerElement(declaration);
	            }
	    		if (declaration.getTagName().equals("attribute") && declaration.hasAttribute("ext:element")) {
	                registerAttribute(declaration);
	    		}
	        }
	    }
        // The flag is set even when the iterator is empty, so a document without declarations is
        // not scanned again.
        initialized = true;
	}

    private void registerElement(DomElement declaration) {
	    ElementDecl decl = new ElementDecl(declaration, this.dtdDoc, false);
	    ContentSpec cache = decl.buildCache();
	    // A later element declaration with the same name replaces the earlier content spec.
	    elementCaches.put(decl.getObjectName(), cache);
    }

    private void registerAttribute(DomElement declaration) {
	    SchemaAttributeDecl decl = new SchemaAttributeDecl(declaration, dtdDoc, false);
	    String attrName = decl.getObjectName();
	    String eltName = decl.getOwnerElementName();
        // Attributes without an owner element are not cached.
        if (eltName != null) {
            AttributeDeclaration cache = decl.toAttributeCache();
            attributesByKey.put(new ElementAttributeKey(eltName, attrName), cache);
            if (!attributesByElement.containsKey(eltName)) {
                attributesByElement.put(eltName, new ArrayList<AttributeDeclaration>());
            }
            List<AttributeDeclaration> attrList = attributesByElement.get(eltName);
            attrList.add(cache);
        }
    }

    /**
	 * Lists the attribute declarations for the specified element name. If this is a subordinate
	 * cache of some parent cache, matching attribute declarations from the parent cache are
	 * also returned. 
	 */
	public Iterator<AttributeDeclaration> getAttributesOf(String eltName) {
	    initialize();
	    List<AttributeDeclaration> localResult = getLocalAttributes(eltName);
	    
	    if (this.parentCache == null) {
	        return localResult.iterator();
	    }
	    // Only the parent's own declarations are merged. A grandparent cache is not consulted
	    // here.
	    List<AttributeDeclaration> parentResult = this.parentCache.getLocalAttributes(eltName);
	    if (parentResult.isEmpty()) {
	        return localResult.iterator();
	    }
	    
	    if (localResult.isEmpty()) {
	        return parentResult.iterator();
	    }
	    
	    // The local entries go into the set first. HashSet.addAll leaves an existing equal
	    // element in place, so on a duplicate name pair the local declaration is kept, and the
	    // result order is not defined.
	    HashSet<AttributeDeclaration> mergedResult = new HashSet<AttributeDeclaration>(localResult);
	    mergedResult.addAll(parentResult);
	    return mergedResult.iterator();
	}

    private List<AttributeDeclaration> getLocalAttributes(String eltName) {
	    initialize();
	    List<AttributeDeclaration> localResult = attributesByElement.get(eltName);
	    
	    if (localResult == null) {
	        return Collections.emptyList();
	    }
	    
	    // This returns the stored list itself, so callers must not modify it.
	    return localResult;
	}

	/**
	 * Gets the attribute declaration with the specified name and element name.
	 *             
	 * If this is a subordinate cache of some parent cache, the parent cache is tried if the
	 * attribute is not found in this cache.
	 */
	public AttributeDeclaration getAttribute(String eltName, String attrName) {
	    initialize();
		AttributeDeclaration result = attributesByKey.get(new ElementAttributeKey(eltName, attrName));
		// The parent is tried only when this cache has no entry for the pair, so local
		// declarations take precedence.
		if (result == null && parentCache != null) {
		    result = parentCache.getAttribute(eltName, attrName);
		}
		return result;
	}
	
	/**
	 * Gets the cache for the element with the specified name, or null if no such element was
	 * cached. 
	 *
	 * If this is a subordinate cache of some parent cache, the parent cache is tried if the
	 * element is not found in this cache.
	 */
	public ContentSpec getElementCache(String eltName) {
	    initialize();
        ContentSpec result = elementCaches.get(eltName);
        if (result == null && parentCache != null) {
            result = parentCache.getElementCache(eltName);
        }
        return result;
	}
	
	/**
	 * Combines element and attribute names into one map key. Both must be non-null.
	 */
	private static final class ElementAttributeKey {
	    private final String elementName;
	    private final String attrName;

		private ElementAttributeKey(String eltName, String attrName) {
	        this.elementName = eltName;
	        this.attrName = attrName;
	    }
	    
	    @Override
	    public int hashCode() {
	        return elementName.hashCode() ^ attrName.hashCode();
	    }
	    
	    @Override
	    public boolean equals(Object obj) {
	        if (!(obj instanceof ElementAttributeKey)) {
	            return false;
	        }
	        ElementAttributeKey other = (ElementAttributeKey)obj;
	        return elementName.equals(other.elementName) && attrName.equals(other.attrName);
	    }
	}
}
