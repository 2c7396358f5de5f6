package com.minetra.dom.storage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache for DTDs and schemas.
 */
public final class SchemaCache {
    /**
     * Entries are keyed by document id. Each entry records the public id and last-modified date at
     * the time it was created.
     */
    private final Map<Long, CacheEntry> entries = new HashMap<Long, CacheEntry>();

    /**
     * Set the cached serialization for a state of a DTD document          
     */
    void setSerialization(DtdDocument doc, String serialization ) {
        CacheEntry entry = getEntry(doc);
        if (!entry.matches(doc)) {
            entry = new CacheEntry(doc);
            entries.put(doc.getId(), entry);
        }
	    entry.serialization = serialization;
    }
	
    /**
	 * Gets the cached serialization for a state of a DTD document, if there is one.
     */
    String getSerialization(DtdDocument doc) {
        CacheEntry entry = getEntry(doc);
        String result = null;
        // If the document's public id or modification date has changed since the entry was
        // created, null is returned instead of the stored text.
        if (entry.matches(doc)) {
			result = entry.serialization;
        }
        
        return result;
    }

    /**
     * Get a declaration cache associated with the given document. The cache will be initialized
     * at the first call to the #getAttributesOf(String) or #getAttribute(String, String) operations.
     */
    DeclarationCache getDeclarationCache(DtdDocument doc) {
        CacheEntry entry = getEntry(doc);
        return entry.getDeclarationCache(doc);
    }

    private CacheEntry getEntry(DtdDocument doc) {
        // An entry is created on first access for any document, even when only a lookup is made.
        Long id = doc.getId();
        CacheEntry entry = entries.get(id);
        if (entry == null) {
            entry = new CacheEntry(doc);
            entries.put(id, entry);
        }
        return entry;
    }

    public void clear() {
        entries.clear();
    }
    
    public int getMapSize() {
    	return entries.size();
    }

    private static final class CacheEntry {
        private final String publicId;
        private final Date lastModified;
        private String serialization;
        private DeclarationCache declarationCache;

        CacheEntry(DtdDocument doc) {
            publicId = doc.getPublicId();
            lastModified = doc.getLastModified();
        }

        DeclarationCache getDeclarationCache(DtdDocument doc) {
            // A stale entry discards its declaration cache, and a new one is built for the current
            // document state.
            if (!matches(doc)) {
                declarationCache = null;
            }
            if (declarationCache == null) {
                declarationCache = new DeclarationCache(doc);
            }
            return declarationCache;
        }
        
        private boolean matches(DtdDocument doc) {
            boolean publicIdMatches;
            // Two null public ids count as equal. After that, the dates must be equal as well.
            if (publicId == null) {
                publicIdMatches = (doc.getPublicId() == null);
            } else {
                publicIdMatches = publicId.equals(doc.getPublicId());
            }
            if (publicIdMatches) {
                return lastModified.equals(doc.getLastModified());
            }
            return false;
        }
    }
}
