package com.minetra.dom.as;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A manager for cached information on DTDs.
 * 
 */
public final class CachedDTDPool {

    /** See package private methods for details. */
    private final Map<Long, DTDEntry> mapping = new HashMap<Long, DTDEntry>();

    /**
     * Register the DTDString with the DTD specified.
     * @param doc 
     */
    void registerDTDString(final DomSchemaDocument doc, final String serialization) {
        DTDEntry entry = getDTDEntry(doc);
        entry.serialization = serialization;
    }

    /**
     * Returns the DTDString of <code>doc</code> if previously registered and
     * the DTD has not changed since.
     * @param doc
     */
    String findDTDString(final DomSchemaDocument doc) {
        // getDTDEntry replaces an entry whose public id or last-modified date no longer matches the
        // DTD, so a changed DTD gets a fresh entry and null is returned until it is registered again.
        return getDTDEntry(doc).serialization;
    }

    DTDDeclCache getDtdCache(final DomSchemaDocument doc) {
        DTDEntry entry = getDTDEntry(doc);
        return entry.getDtdCache(doc);
    }

    /**
     * Returns the DTDEntry associated with <code>doc</code>.
     * 
     * @param doc A DOMSchemaDocument which is also a DTD.
     * @return An Object of type DTDEntry that is already in the map or the
     *         newly created one.
     */
    private DTDEntry getDTDEntry(final DomSchemaDocument doc) {
        // Keyed by document id. An entry is made on first lookup, even by findDTDString, so the
        // map grows with every DTD queried until clear.
        Long id = doc.getId();
        DTDEntry entry = mapping.get(id);
        if (entry == null || !entry.matches(doc)) {
            entry = new DTDEntry(doc);
            mapping.put(id, entry);
        }
        return entry;
    }

    public void clear() {
        mapping.clear();
    }

    public int getMapSize() {
        return mapping.size();
    }

    /** Handy struct class caching data of one DTD document. */
    private static final class DTDEntry {

        private final String publicId;
        private final Date lastModified;
        private String serialization;
        private DTDDeclCache dtdCache;

        DTDEntry(final DomSchemaDocument doc) {
            this.publicId = doc.getPublicId();
            this.lastModified = doc.getLastModified();
        }

        DTDDeclCache getDtdCache(final DomSchemaDocument doc) {
            // The entry matches doc (getDTDEntry replaces a stale one), so its cache is built once.
            if (dtdCache == null) dtdCache = new DTDDeclCache(doc);
            return dtdCache;
        }

        private boolean matches(final DomSchemaDocument doc) {
            boolean publicIdMatches;
            if (this.publicId == null) {
                publicIdMatches = doc.getPublicId() == null;
            } else {
                publicIdMatches = this.publicId.equals(doc.getPublicId());
            }
            if (publicIdMatches) {
                // lastModified is dereferenced, so the document must have a date when the entry is
                // made.
                return this.lastModified.equals(doc.getLastModified());
            }
            return false;
        }
    }

}
