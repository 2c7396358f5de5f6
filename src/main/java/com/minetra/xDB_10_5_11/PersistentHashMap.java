/*
 * Keeps string key-value metadata in a chained hash table built on a packed array, where each
 * bucket slot holds the head of a singly linked list of MetadataEntry objects joined through
 * getRef and writeRef. The table grows by linear hashing: each insert that pushes the entry count
 * above the table length splits one bucket, so the length rises by one at a time instead of
 * doubling. Mutating calls also notify the owning DomMetadataNode, which checks keys, tracks
 * version flags and updates stored values.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.VersionContext;
import com.minetra.dom.DomMetadataNode;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * <p>Hashed table of {@link MetadataEntry} objects that stores key-value pairs.</p>
 */
public class PersistentHashMap extends PackedArrayNode
{
    /**
     * Read only by prepareVersionable; when true, versionable writes do not switch the owner to
     * versioned metadata.
     */
    private boolean allowModification;
    
    /**
     * <p>Creates a PersistentHashMap for the given page and slot.</p>
     * @param page Page
     * @param slot int
     */
    PersistentHashMap(Page page, int slot) 
    {
        super(page, slot);
    }

    PersistentHashMap(Page page, int slot, VersionContext vc) 
    {
        super(page, slot, vc);
    }

    /**
     * Capacity is reserved before the length is set, so all 32 starting buckets have a slot.
     */
    public static PersistentHashMap allocate(DomMetadataNode ownerNode)
    {
        PersistentHashMap qhm = PackedArrayNode.allocate(ownerNode);
        qhm.ensureCapacity(32);
        qhm.setTableLength(32);
        return qhm;
    }

    public static MetadataMap createVersionable
    (
        DomMetadataNode ownerNode,
        boolean allowModification
    )
    {
        return new VersionableLibraryChild(ownerNode, allowModification);
    }

    /**
     * Picks a bucket below the current table length: tmp becomes the smallest power of two from 64
     * up that is at least the length, and nbuckets is half of it. Example: length 40 gives tmp 64;
     * hash 45 masks to 45, which is at least 40, so it falls back to 45 & 31 = 13, while hash 37
     * stays 37. Masking with a positive value keeps negative hash codes in range.
     */
    private int bucketIndex(int hashcode)
    {
        int ntables = getTableLength();
        int nbuckets = 0x20;
        int tmp;
        while ((tmp = nbuckets << 1) < ntables)
            nbuckets = tmp;
        int bucket = hashcode & (tmp-1);

        if (bucket >= ntables)
            bucket = hashcode & (nbuckets-1);
        
        return bucket;
    }
    
    private int hashIndexOf(String key)
    {
        return bucketIndex(key.hashCode());
    }
    
    public MetadataEntry getEntry(String key)
    {
        int index = hashIndexOf(key);
        for (MetadataEntry curr = getEntryAt(index); curr != null; curr = curr.getRef())
        {
            if (key.equals(curr.getKeyString()))
                return curr;
        }
        return null;
    }

    /**
     * Splits one bucket to make room for bucket curlength. Example: at length 40, bucketIndex(40)
     * is 40 & 31 = 8, so the entries of bucket 8 end up in either 8 or 40.
     */
    private void rehash(int curlength)
    {
        // extend arrays and such
        int newlength = curlength+1;
        ensureCapacity(newlength);

        // Must run before setTableLength, because it needs the old length to find the bucket whose
        // keys now spread to index curlength.
        int oldbucket = bucketIndex(curlength);

        setTableLength(newlength);

        // now split oldbucket over oldbucket and curlength
        MetadataEntry curr = getEntryAt(oldbucket);

        // unlink all entries
        setEntry(oldbucket, null);
        
        // The old chain was detached above, so each entry is prepended to the head of its
        // recomputed bucket; the chain order is reversed in the process.
        while (curr != null)
        {
            String key = curr.getKeyString();
            // Saved before writeRef overwrites the link, or the walk would jump into the target
            // bucket's chain.
            MetadataEntry currnext = curr.getRef();
            // to oldbucket or newbucket?
            int _newbucket = hashIndexOf(key);
            
            MetadataEntry firstentry = getEntryAt(_newbucket);
            curr.writeRef(firstentry);
            setEntry(_newbucket, curr);
            curr = currnext;
        }
    }

    boolean containsKey(String key)
    {
        MetadataEntry curr = getEntry(key);

        return curr != null;
    }

    String get(String key)
    {
        MetadataEntry curr = getEntry(key);

        return curr == null ? null : curr.getValueString();
    }

    /**
     * <p>Places a key-value pair in this map.</p>
     * @param key String
     * @param value String
     * @return String
     */
    String putValue
    (
        String key,
        String value,
        DomMetadataNode ownerNode,
        boolean doMeta,
        int newVersionId
    )
    {
        boolean updateStorage = !doMeta;
        prepareVersionable(ownerNode, doMeta);
        ownerNode.checkMetadataKey(key);

        int index = hashIndexOf(key);

        MetadataEntry firstentry = getEntryAt(index);
        MetadataEntry curr = firstentry;

        // An existing key keeps its entry and only has its value replaced, so the count and table
        // length are unchanged and no rehash happens.
        while (curr != null)
        {
            if (key.equals(curr.getKeyString()))
            {
                if (! doMeta && curr.isVersioned())
                {
                    // A plain write over a versioned entry marks the owner's metadata version as
                    // changed.
                    ownerNode.markMetadataVersionChanged();
                }
                curr.setVersionable(doMeta);
                return curr.replaceValue(ownerNode, value);
            }
            curr = curr.getRef();
        }

        curr = MetadataEntry.create(ownerNode, key, value);
        
        curr.setVersionable(doMeta);
        if (curr.isVersionable())
        {
            curr.setInt(newVersionId);
        }
        curr.writeRef(firstentry);
        setEntry(index, curr);

        // New entries are prepended to the bucket chain; once entries outnumber buckets, a single
        // split runs, keeping at most one entry per bucket on average.
        int curentries = getNumEntries()+1;
        setNumEntries(curentries);

        int tablelength = getTableLength();
        if (curentries> tablelength)
        {
            rehash(tablelength);
        }

        // Plain (non-meta) writes also push the value to the owner; the entry itself is reported
        // in both cases.
        if (updateStorage)
        {
            ownerNode.updateMetadataValue(key, value, true);
        }
        ownerNode.updateMetadataEntry(curr, true);
        return null;
    }
    
    /**
     * Only a versionable write switches the owner to versioned metadata, and only when
     * modification is not allowed.
     */
    private void prepareVersionable(DomMetadataNode ownerNode, boolean newVal)
    {
        if (newVal && !allowModification)
        {
            ownerNode.setVersionedMetadata(true);
        }        
    }
    
    /**
     * Returns the removed value, or null when the key is absent; the table length is not reduced
     * after removal.
     */
    String removeKey(String key, DomMetadataNode ownerNode)
    {
        ownerNode.checkMetadataKey(key);
        int bucket = hashIndexOf(key);
        MetadataEntry prev = null;
        MetadataEntry next;
        for (MetadataEntry curr = getEntryAt(bucket); curr != null; prev = curr, curr = next)
        {
            next = curr.getRef();
            if (key.equals(curr.getKeyString()))
            {
                // Versioned entries go through prepareVersionable, while unversioned ones clear
                // the owner's stored value.
                if (curr.isVersioned())
                {
                    prepareVersionable(ownerNode, true);
                }
                else
                {
                    ownerNode.updateMetadataValue(key, null, false);
                }
                ownerNode.updateMetadataEntry(curr, false);
                // A match at the chain head moves the bucket slot to the successor; otherwise the
                // predecessor skips over it.
                if (prev == null)
                {
                    setEntry(bucket, next);
                }
                else
                {
                    prev.writeRef(next);
                }
                setNumEntries(getNumEntries()-1);
                // The value is read before the entry's persistent object is deleted.
                String oldvalue = curr.getValueString();
                curr.deletePersistentObject();
                return oldvalue;
            }
        }
        return null;
    }
    
    /**
     * Non-String keys can never be stored, so they are reported as absent.
     */
    boolean containsEntry(Map.Entry<?,?> entry)
    {
        Object key = entry.getKey();
        if (key instanceof String)
        {
            MetadataEntry curr = getEntry((String) key);
            if (curr != null)
            {
                String value = curr.getValue();
                Object entryValue = entry.getValue();
                return value == null?  entryValue == null : value.equals(entryValue);
            }
            return false;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Removes a key only when its stored value also matches, with two nulls counting as a match.
     */
    boolean removeEntry(Map.Entry<?,?> entry, DomMetadataNode ownerNode)
    {
        Object k = entry.getKey();
        if (k instanceof String)
        {
            String key = (String) k;
            int bucket = hashIndexOf(key);
            MetadataEntry prev = null;
            MetadataEntry next;
            for (MetadataEntry curr = getEntryAt(bucket); curr != null; prev = curr, curr = next)
            {
                next = curr.getRef();
                if (key.equals(curr.getKeyString()))
                {
                    String value = curr.getValueString();
                    Object entryValue = entry.getValue();
                    if (value == null? entryValue == null : value.equals(entryValue))
                    {
                        if (curr.isVersioned())
                        {
                            ownerNode.markMetadataVersionChanged();
                        }
                        else
                        {
                            ownerNode.updateMetadataValue(key, null, false);
                        }
                        ownerNode.updateMetadataEntry(curr, false);
                        if (prev == null)
                        {
                            setEntry(bucket, next);
                        }
                        else
                        {
                            prev.writeRef(next);
                        }
                        setNumEntries(getNumEntries()-1);
                        curr.deletePersistentObject();
                        return true;
                    }
                    else
                    {
                        // putValue keeps each key once per chain, so a value mismatch on the
                        // matching key ends the search.
                        return false;
                    }
                }
            }
        }
        return false;
    }
    
    public MetadataIterator newEntryIterator()
    {
        return new MetadataIterator(this);
    }
    
    /**
     * Deletes every entry in every bucket, then the map object itself, so the map must not be used
     * afterwards.
     */
    public void clearEntries()
    {
        MetadataEntry curr, next;
        for (int i = 0; i < getTableLength(); i++)
        {
            curr = getEntryAt(i);
            next = null;
            if (curr != null)
            {
                // Each successor is read before the current entry is deleted, since its link
                // cannot be followed after deletion.
                next = curr.getRef();
                curr.deletePersistentObject();
            }
            while (next != null)
            {
                curr = next;
                next = next.getRef();
                curr.deletePersistentObject();
            }
        }
        this.deletePersistentObject();
    }

    public void setAllowModification(boolean allowModification)
    {
        this.allowModification = allowModification;
    }

}
