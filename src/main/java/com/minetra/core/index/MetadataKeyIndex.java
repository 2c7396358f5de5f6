/*
 * Shared base for indexes over document metadata entries, optionally limited to one metadata key
 * name, where a null key name means every key. Subclasses turn entries into postings through
 * addKeyEntry and applyChange. The modifiers created here walk a node's metadata table and send
 * each matching entry to one of those two methods: bulk builds go through an IndexBuilder, and
 * updates go through applyChange. findNode maps a stored page-and-slot back to the owning node,
 * and KeyedSerializer adds the key name to index descriptions.
 */
package com.minetra.core.index;

import com.google.common.collect.Sets;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.MetadataEntry;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class for indexes over the metadata entries of documents.
 */
abstract class MetadataKeyIndex extends MinetraIndex
{
    MetadataKeyIndex(Page page, int slot)
    {
        super(page, slot);
    }

    @Override
    public final String getMetadataKeyName()
    {
        return getKeyName();
    }

    abstract String getKeyName();

    static long pageAndSlotOf(MetadataEntry entry)
    {
        return entry.getPageAndSlot();
    }

    // Resolves the node that owns the metadata entry stored at the given page and slot.
    @Override
    public DomNode findNode(long value, int lockType)
    {
        // The posting value is the entry's packed page-and-slot. The page holding it records the
        // id of the owning node's page, read under the given lock type, and the node is taken from
        // slot 0 of that page.
        Page metadataPage = getPageFromPS(value);
        long owner = metadataPage.getOwnerId(lockType);
        return DomBasicLibraryChild.fromPage(getSession().getPage(owner), 0);
    }

    abstract void addKeyEntry(IndexBuilder builder, String key, MetadataEntry value);

    abstract void applyChange(MetadataEntry entry, ChangeType add);

    public final void applyChangeForKey(MetadataEntry entry, ChangeType change)
    {
        String keyName = getKeyName();
        // A null key name makes the index cover every metadata key; otherwise only entries whose
        // key equals it are applied.
        if (keyName == null || keyName.equals(entry.getKey()))
            applyChange(entry, change);
    }

    abstract int getValueType();
    
    @Override
    public <T extends IndexSpec<T>> T buildSpec(IndexSpecFactory<T> factory)
    {
    	// The inner spec carries the value type, key name and full-text spec, and is then nested
    	// inside the outer spec that is returned.
    	T mdSpec = factory.create(false, false, false, true, null, null, null, null, getValueType(), null, 
    	        getKeyName(),  1, getFullTextSpec());
    	return factory.create(false, true, false, false, mdSpec, null, null, null, 0, null, null, 0, null);
    }

    FTSpecBase getFullTextSpec()
    {
        return null;
    }

    MetadataIndexModifier createChangeModifier(final ChangeType change)
    {
        return new MetadataIndexModifier(change) {
            // The key name is read once, when the modifier is created, and reused for every node
            // the modifier is applied to.
            private final String key = getKeyName();
            
            @Override
            void apply(DomBasicLibraryChild node)
            {
                ObjectHashTable md = node.getMetadata();
                // Nodes without a metadata table contribute nothing.
                if (md == null)
                    return;
                
                if (key == null) {
                    Iterator<MetadataEntry> itr = md.newIterator();
                    while (itr.hasNext()) {
                        MetadataEntry entry = itr.next();
                        applyChange(entry, getChangeType());
                    }
                } else {
                    MetadataEntry entry = md.findEntry(key);
                    if (entry != null)
                        applyChange(entry, getChangeType());
                }
            }
        };
    }

    MetadataIndexModifier createBuildModifier(final MemoryBudgetCache cache)
    {
        return new MetadataIndexModifier(ChangeType.ADD) {
            private final String key = getKeyName();
            private final IndexBuilder builder = createBuilder(cache);

            @Override
            void apply(DomBasicLibraryChild node)
            {
                ObjectHashTable md = node.getMetadata();
                if (md == null)
                    return;
                
                if (key == null) {
                    Iterator<MetadataEntry> itr = md.newIterator();
                    while (itr.hasNext()) {
                        MetadataEntry entry = itr.next();
                        // The entry's value string, not its key, is passed in the key position, so
                        // subclasses index by the value content.
                        addKeyEntry(builder, entry.getValue(), entry);
                    }
                } else {
                    MetadataEntry entry = md.findEntry(key);
                    if (entry != null) {
                        addKeyEntry(builder, entry.getValue(), entry);
                    }
                }
            }
        };
    }

     @Override
     public Set<Integer> getDefaultTypes()
    {
        // Returns a new empty mutable set on each call.
        return Sets.newHashSet();
    }
     
     static abstract class KeyedSerializer extends IndexDescriptor
     {
         protected KeyedSerializer (MetadataKeyIndex index)
         {
             super(index);
         }

         @Override
         public MinetraElementIf elementFor(MinetraDocumentIf doc) {
             MinetraElementIf elem = super.elementFor(doc);
             // Records the metadata key name as the key attribute of the description element.
             elem.setAttribute("key", ((MetadataKeyIndex) getIndex()).getMetadataKeyName());
             return elem;
         }
         
         @Override
         protected List<Object> getCharacteristicVector()
         {
             List<Object> vector = super.getCharacteristicVector();
             // The key name is part of the vector, so two descriptors that differ only in key name
             // yield different vectors.
             vector.add(((MetadataKeyIndex) getIndex()).getMetadataKeyName());
             return vector;
         }
         
     }
     
}
