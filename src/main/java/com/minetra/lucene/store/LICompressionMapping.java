/*
 * Maps field paths and values to integer codes through a stored ref whose entries, each tagged
 * with a UUID, own a path namebase and a value namebase. encode writes through the primary entry,
 * which is the first entry the ref lists, and turns each code into a short big-endian byte array.
 * decodeFieldPath and decodeFieldValue read a code back through the entry chosen by UUID. Entries
 * and their namebases are fetched once into a per-instance cache keyed by UUID, with null standing
 * for the primary entry. Merging replaces namebases on stored entries, so mergeEntry empties that
 * cache.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Compression mapping. Offers methods for path and value mapping.
 */
public final class LICompressionMapping
{
    private final LICompressionMappingRef mapRef;
    /**
     * Filled by getCachedEntry; the null key aliases the primary entry.
     */
    private final Map<UUID, CachedEntry>  entries = Maps.newHashMap();

    public static long createLICompressionMapping(SegmentBase segment, UUID uuid)
    {
        // Defaults returnableFieldFormat to 1, a value isMergeable accepts.
        return createLICompressionMapping(segment, uuid, 1);
    }

    /**
     * creates a new LICompressionMapping object
     * with the code 'uuid' in the current lucene namemaps
     * @param segment in which the new LICompressionMapping is created
     * @param uuid code uuid of the lucene namemaps file
     * @param returnableFieldFormat version of returnablefields
     * @return long representation of the new LICompressionMapping object pageid and slot
     */
    public static long createLICompressionMapping(SegmentBase segment, UUID uuid, int returnableFieldFormat)
    {
        LICompressionMappingRef mapRef = LICompressionMappingRef.createLICompressionMappingObject(segment,
                                                                                                  returnableFieldFormat);
        // With a null source, this creates one entry tagged with uuid and holding two empty
        // namebases; it is the ref's only entry and so the primary one.
        mergeEntryInternal(null, mapRef, uuid);
        return mapRef.getPageAndSlot();
    }

    /**
     * Gets the compression mapping.
     */
    public static LICompressionMapping getCompressionMapping(Session session, long mapRefid)
    {
        return new LICompressionMapping(session, mapRefid);
    }

    /**
     * Creates instance of compression mapping using the given session and mapref id.
     */
    private LICompressionMapping(Session session, long mapRefid)
    {
        // Only the page id of mapRefid is used; the ref is always read from slot 0 of that page.
        long pageid = StoredObject.getPageidFromPS(mapRefid);
        mapRef = LICompressionMappingRefStore.newLICompressionMappingRef(session.getPage(pageid),
                                                                         0);
    }

    /**
     * Get from the cache or create.
     */
    private CachedEntry getCachedEntry(UUID id)
    {
        CachedEntry cached = entries.get(id);
        if(cached != null) {
            return cached;
        }
        CachedEntry thisEntry = null;
        // A null id matches the first entry, which is then cached under both its own UUID and
        // null, so a later call with that UUID returns the same CachedEntry.
        for(LICompressionMappingEntry entry: mapRef.getEntries()) {
            UUID entryId = entry.getId();
            if(id == null || id.equals(entryId)) {
                // found it
                thisEntry = new CachedEntry(entry);
                entries.put(entryId, thisEntry);
                if(id == null) {
                    entries.put(null, thisEntry);
                }
                break;
            }
        }
        // An unknown id, or a null id on a ref with no entries, throws instead of returning null.
        if(thisEntry == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Compression mapping not found, id: " + id);
        }
        return thisEntry;
    }

    public LICompressionMappingEntry getEntry(UUID id)
    {
        CachedEntry entry = getCachedEntry(id);
        return entry.entry;
    }

    public LICompressionMappingEntry getPrimaryEntry()
    {
        return getEntry(null);
    }

    public IterableIterator<LICompressionMappingEntry> getEntries()
    {
        return mapRef.getEntries();
    }

    public void mergeEntry(LICompressionMappingEntry entry)
    {
        if(entry == null) {
            throw new IllegalArgumentException("<null> entry");
        }
        mergeEntryInternal(entry, mapRef, null);
        // Cached entries may hold namebases that the merge just deleted and replaced, so the cache
        // is dropped and refilled on next use.
        entries.clear();
    }

    public void mergeEntries(LICompressionMapping mapping)
    {
        // Each entry goes through mergeEntry, so the cache is cleared once per entry.
        for(LICompressionMappingEntry entry: mapping.mapRef.getEntries()) {
            mergeEntry(entry);
        }
    }

    /**
     * merges the source entry with a new or an already existing entry in the destination mapref
     * @param entry source entry
     * @param mapRef destination mapref
     * @param newEntryCode code of the entry to be merged if the source entry is null
     */
    private static void mergeEntryInternal(LICompressionMappingEntry entry, LICompressionMappingRef mapRef, UUID newEntryCode)
    {
        LICompressionMappingEntry thisEntry = null;
        if(entry != null) {
            for(LICompressionMappingEntry te: mapRef.getEntries()) {
                // An entry already in this ref, as the same object or the same stored page and
                // slot, is left unchanged; this keeps a mapping from merging into itself.
                if(entry == te || entry.getPageAndSlot() == te.getPageAndSlot()) {
                    return;
                } 
                // There is no break, so if several entries share the UUID, the last one listed is
                // the one overwritten.
                if(te.getId().equals(entry.getId())) {
                    thisEntry = te;
                }
            }
        }
        if(thisEntry == null) {
            thisEntry = LICompressionMappingEntry.createLICompressionMappingEntryObject(mapRef.getSegmentRef());
            thisEntry.setId(entry == null ? newEntryCode : entry.getId());
            mapRef.addEntry(thisEntry);
        }
        // Both namebases of the target are replaced with fresh ones filled from the source, so
        // merging overwrites the target's codes rather than adding to them.
        copyOrCreateMapping(entry, thisEntry, true);
        copyOrCreateMapping(entry, thisEntry, false);
    }

    /**
     * copies or creates a mapping for a path and or value list
     * @param src source entry
     * @param dest destination entry
     * @param path if true a mapping for the paths is merged otherwise a mapping for the values is merged
     */
    private static void copyOrCreateMapping(LICompressionMappingEntry src, LICompressionMappingEntry dest, boolean path)
    {
        // The new namebase is installed before the old one is deleted, so dest never points at a
        // deleted namebase.
        Namebase newMapping = Namebase.createNamebase(dest, true, false);
        Namebase oldMapping;
        if(path) {
            oldMapping = dest.getPathMapping();
            dest.setPathMapping(newMapping);
        } else {
            oldMapping = dest.getValueMapping();
            dest.setValueMapping(newMapping);
        }
        if(oldMapping != null) {
            oldMapping.deleteNamebase();
        }
        // With a null source, as at creation, the new namebase stays empty.
        if(src != null) {
            newMapping.copyContentsFrom(path ? src.getPathMapping() : src.getValueMapping());
        }
    }

    public void delete()
    {
        mapRef.delete();
    }

    public Session getSession()
    {
        return mapRef.getSession();
    }

    public List<Long> getAllPages()
    {
        List<Long> result = Lists.newArrayList();
        result.addAll(mapRef.getAllOwnerPages());
        for(LICompressionMappingEntry entry: mapRef.getEntries()) {
            result.addAll(entry.getAllPages());
        }
        return result;
    }

    /**
     * Encodes the field paths, and the values of flagged fields, into compressed codes.
     */
    public Map<byte[], Collection<?>> encode(Map<String, Collection<String>> decodedFieldMap, Map<String, Boolean> decodedFlagMap)
    {
        Map<byte[], Collection<?>> result = Maps.newHashMap();
        // Encoding always goes through the primary entry, whichever entry later decodes.
        CachedEntry primaryCachedEntry = getCachedEntry(null);
        Namebase pathMapping = primaryCachedEntry.getPathMapping();
        Namebase valueMapping = primaryCachedEntry.getValueMapping();
        for(Map.Entry<String, Collection<String>> entry : decodedFieldMap.entrySet()) {
            String name = entry.getKey();
            int pathCode = pathMapping.getOrSet(name);
            Collection<byte[]> values = Lists.newArrayList();
            Boolean flag = decodedFlagMap.get(name);
            // Codes become byte-array map keys; Java arrays hash by identity, so looking up the
            // result with another array holding the same bytes finds nothing.
            byte[] pathCodeBytes = int2bytes(pathCode);
            // Only fields flagged true get their values coded. A null value stays null in the
            // list, and a null value collection gives an empty list.
            if(flag != null && flag.booleanValue()) {
                if(entry.getValue() != null) {
                    for(String value : entry.getValue()) {
                        if(value != null) {
                            int valueCode = valueMapping.getOrSet(value);
                            values.add(int2bytes(valueCode));
                        } else {
                            values.add(null);
                        }
                    }
                }
                result.put(pathCodeBytes, values);
            } else {
                // Unflagged fields keep their original string collection, so the result mixes
                // coded and plain values.
                result.put(pathCodeBytes, entry.getValue());
            }
        }
        return result;
    }

    public String decodeFieldPath(byte[] pathCodeBytes, UUID entryId)
    {
        return decode(pathCodeBytes, entryId, true);
    }

    public String decodeFieldValue(byte[] valueCodeBytes, UUID entryId)
    {
        return decode(valueCodeBytes, entryId, false);
    }

    private String decode(byte[] bytes, UUID entryId, boolean path)
    {
        // A null entryId decodes through the primary entry.
        int code = bytes2int(bytes);
        CachedEntry cachedEntry = getCachedEntry(entryId);
        Namebase mapping = path ? cachedEntry.getPathMapping() : cachedEntry.getValueMapping();
        return mapping.get(code);
    }

    private byte[] int2bytes(int value)
    {
        // Writes bytes from the low end of a 4-byte buffer and keeps only those written: 0 gives
        // {0x00}, 258 gives {0x01, 0x02}, and a negative int takes all four bytes because >>>
        // shifts in zeros.
        int position = 4;
        int intValue = value;
        byte[] buffer = new byte[position];
        do {
            position--;
            buffer[position] = (byte)(intValue & 0xff);
            intValue >>>= 8;
        } while (intValue != 0);
        byte[] bytesValue = new byte[4 - position];
        for (int d = 1; d <= bytesValue.length; d++) {
            bytesValue[bytesValue.length - d] = buffer[4 - d];
        }
        return bytesValue;
    }

    public static int bytes2int(byte[] bytesValue)
    {
        int intValue = 0;
        int length = bytesValue.length;
        // Big-endian inverse of int2bytes: {0x01, 0x02} gives (1 << 8) + 2 = 258, and an empty
        // array gives 0.
        for (int i = 1; i <= length; i++) {
            int shift = (length - i) * 8;
            intValue += (bytesValue[i - 1] & 0xFF) << shift;
        }
        return intValue;
    }

    /**
     * Check the compression mappings consistency.
     */
    public boolean checkMappings(ReportPrinter pw)
    {
        return mapRef.checkEntries(pw);
    }

    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        // Registers the ref and each entry, then has each add the objects it references in turn.
        StoredObject.addReference(seen, objectsToProcess, mapRef);
        mapRef.addAllReferences(seen, objectsToProcess);
        for(LICompressionMappingEntry entry: mapRef.getEntries()) {
            StoredObject.addReference(seen, objectsToProcess, entry);
            entry.addAllReferences(seen, objectsToProcess);
        }
    }

    /**
     * Mergeable with the structure of the used returnablefields file.
     */
    public boolean isMergeable()
    {
        // A format below 1 marks the mapping as not mergeable.
        return mapRef.getReturnableFieldFormat() >= 1;
    }

    /**
     * Hidden API for debugging/testing purpose.
     */
    public void testSetReturnableFieldFormat(int format)
    {
        mapRef.setReturnableFieldFormat(format);
    }

    /**
     * Entry in the cache.
     */
    private static final class CachedEntry
    {
        /**
         * The namebases are loaded lazily and then kept; they go stale if the stored entry's
         * namebases are replaced, which is why mergeEntry clears the cache.
         */
        private final LICompressionMappingEntry entry;
        private       Namebase                  pathMapping;
        private       Namebase                  valueMapping;

        private CachedEntry(LICompressionMappingEntry entry)
        {
            this.entry = entry; // NOPMD
        }

        /**
         * Return the namebase which stores values.
         */
        private Namebase getValueMapping()
        {
            if(valueMapping == null) {
                valueMapping = entry.getValueMapping();
            }
            return valueMapping;
        }

        /**
         * Return namebase for fields.
         */
        private Namebase getPathMapping()
        {
            if(pathMapping == null) {
                pathMapping = entry.getPathMapping();
            }
            return pathMapping;
        }
    }
}
