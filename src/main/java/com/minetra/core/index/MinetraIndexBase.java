/*
 * Base for every stored index kind. It maps the stored type byte to a concrete class, wraps raw
 * key and value iterators into DOM-level iterators, and saves and restores the segment and plugin
 * configuration an index is bound to. Lookups go through the abstract lookup, whose value iterator
 * yields longs that createNodeFromValue turns into nodes. After loading, deserializePostProcess
 * reads back what serializePostProcess wrote and calls init, so an index is usable only once init
 * has run.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ReportPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class MinetraIndexBase extends StoredObject implements MinetraIndexIf, IndexWithName
{
    /**
     * These values are the type bytes read back by newMinetraIndexBase(page, slot). Renumbering one
     * would make stored indexes load as another class or fail.
     */
    static final int TYPE_VALUE_INDEX = 0;
    static final int TYPE_FULL_TEXT_INDEX = 1;
    static final int TYPE_EXTENDED_FULL_TEXT_INDEX = 2;
    static final int TYPE_LIBRARY_NAME_INDEX = 3;
    static final int TYPE_LIBRARY_ID_INDEX = 4;
    static final int TYPE_ELEMENT_NAME_INDEX = 5;
    static final int TYPE_SELECTED_ELEMENT_NAME_INDEX = 6;
    static final int TYPE_CC_INDEX = 7;
    static final int TYPE_ID_ATTRIBUTE_INDEX = 8;
    static final int TYPE_METADATA_VALUE_INDEX = 9;
    static final int TYPE_METADATA_FULL_TEXT_INDEX = 10;
    static final int TYPE_METADATA_EXTENDED_FULL_TEXT_INDEX = 11;
    static final int TYPE_PATH_VALUE_INDEX = 12;
    static final int TYPE_MULTI_PATH_INDEX = 13;

    MinetraIndexBase(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Full-text and extended full-text share one class, as do the two metadata full-text kinds; an
     * unknown byte throws, with the page id and slot in the message.
     */
    public static MinetraIndexBase newMinetraIndexBase(Page page, int slot, int type)
    {
        switch (type)
        {
        case TYPE_VALUE_INDEX:
            return new MinetraValueIndex(page, slot);
        case TYPE_FULL_TEXT_INDEX:
        case TYPE_EXTENDED_FULL_TEXT_INDEX:
            return new MinetraFullTextIndex(page, slot);
        case TYPE_LIBRARY_NAME_INDEX:
            return new MinetraLibraryNameIndex(page, slot);
        case TYPE_LIBRARY_ID_INDEX:
            return new MinetraLibraryIdIndex(page, slot);
        case TYPE_ELEMENT_NAME_INDEX:
            return new MinetraElementNameIndex(page, slot);
        case TYPE_SELECTED_ELEMENT_NAME_INDEX:
            return new MinetraSelectedElementNameIndex(page, slot);
        case TYPE_CC_INDEX:
            return new MinetraCCIndex(page, slot);
        case TYPE_ID_ATTRIBUTE_INDEX:
            return new MinetraIdAttributeIndex(page, slot);
        case TYPE_METADATA_VALUE_INDEX:
            return new MinetraMetadataValueIndex(page, slot);
        case TYPE_METADATA_FULL_TEXT_INDEX:
        case TYPE_METADATA_EXTENDED_FULL_TEXT_INDEX:
            return new MinetraMetadataFullTextIndex(page, slot);
        case TYPE_PATH_VALUE_INDEX:
            return new MinetraPathValueIndex(page, slot);
        case TYPE_MULTI_PATH_INDEX:
            return new MinetraMultiPathIndex(page, slot);
        default:
            throw new MinetraException(2, "Unknown index type " + type + " (page: "
                    + page.getPageId() + " slot: " + slot + ")");
        }
    }

    /**
     * Loads an existing index: the type comes from the byte stored in the slot rather than from
     * the caller.
     */
    public static MinetraIndexBase newMinetraIndexBase(Page page, int slot)
    {
        int type = getTypeByte(page, slot);
        return newMinetraIndexBase(page, slot, type);
    }

    abstract void init(DomLibraryChild context, SegmentBase sr, MinetraExternalIndexConfigurationIf pluginConf);

    // Fully initialize the persistent object.
    final void init(DomLibraryChild context, MinetraExternalIndexConfigurationIf pluginConf)
    {
        // The segment is the context's child segment, while deserializePostProcess passes the
        // segment it looked up by id instead.
        init(context, context.getChildSegment(), pluginConf);
    }

    abstract String getNameInternal();

    abstract void setNameInternal(String iname);

    public String getName()
    {
        return getNameInternal();
    }

    public void setName(String iname)
    {
        // Empty names are rejected before the subclass sees them.
        Assert.paramNotEmpty(iname, "name");
        setNameInternal(iname);
    }

    public abstract DomLibraryChild getDomContext();

    abstract void setDomContext(DomLibraryChild dlc);

    /**
     * Every public key iterator comes through here, so each one is wrapped to offer getNodes for
     * its current key.
     */
    public final DomIndexKeyIterator getKeysInRange(Object startKey, Object endKey, boolean startPrefix,
            boolean startLast, boolean startExcluded, boolean endExcluded, boolean reverse)
    {
        IndexKeyIterator iterator = getKeyIteratorInRange(startKey, endKey, startPrefix, startLast, startExcluded, endExcluded, reverse);
        return new KeyIteratorWrapper(iterator);
    }

    abstract IndexKeyIterator getKeyIteratorInRange(Object startKey, Object endKey, boolean startPrefix,
            boolean startLast, boolean startExcluded, boolean endExcluded, boolean reverse);

    public final DomIndexKeyIterator getKeys()
    {
        // Passes null for both bounds and false for every flag; setting reverse to true gives the
        // descending variants below.
        return getKeysInRange(null, null, false, false, false, false, false);
    }

    public final DomIndexKeyIterator getKeysFrom(Object startKey)
    {
        return getKeysInRange(startKey, null, false, false, false, false, false);
    }

    public final DomIndexKeyIterator getKeysDescending()
    {
        return getKeysInRange(null, null, false, false, false, false, true);
    }

    public final DomIndexKeyIterator getKeysDescendingFrom(Object startKey)
    {
        return getKeysInRange(startKey, null, false, false, false, false, true);
    }

    private final class KeyIteratorWrapper extends AbstractIterableIterator<Object> implements DomIndexKeyIterator
    {
        private final IndexKeyIterator iterator;
        /**
         * Key last returned by next; getNodes pairs it with the values of that key, and before the
         * first next it is null.
         */
        private Object lastKey;

        KeyIteratorWrapper(IndexKeyIterator iterator)
        {
            this.iterator = iterator;
        }

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Object next()
        {
            lastKey = iterator.next();
            return lastKey;
        }

        public DomMinetraNodeIteratorIf getNodes()
        {
            OidIterator values = iterator.getValues();
            // Values are turned into nodes under lock number 0.
            return wrapNodeIterator(values, 0, lastKey);
        }
    }

    /**
     * Create a node for the given value. By default the node type is ignored.
     */
    public DomNode createNodeFromValue(long value, int lockNr, short nodeType)
    {
        return createNodeFromValue(value, lockNr);
    }
    
    /**
     * Turns a stored long value into its node, with lockNr passed through from the lookup.
     */
    public abstract DomNode createNodeFromValue(long value, int lockNr);

    public final DomMinetraNodeIteratorIf getNodesByKey(Object key)
    {
        return getNodesByKey(key, 0);
    }

    /**
     * getNodesByKey(key) calls this with lock number 0; the key is kept so the wrapper can repeat
     * the lookup for size().
     */
    final DomMinetraNodeIteratorIf getNodesByKey(Object key, int lockNr)
    {
        OidIterator iterator = lookup(key, lockNr);
        return wrapNodeIterator(iterator, lockNr, key);
    }

    protected DomMinetraNodeIteratorIf wrapNodeIterator(OidIterator iterator, int lockNr, Object key)
    {
        // A missing posting list becomes an empty iterator, so callers never get null.
        if (iterator == null)
            return new EmptyNodeIterator();
        else
            return new NodeIteratorWrapper(iterator, lockNr, key);
    }

    public final DomNode getNodeByKey(Object key)
    {
        return getNodeByKey(key, 0);
    }

    /**
     * Returns only the first value for the key, created with node type 0; further values are
     * ignored, and an absent key gives null.
     */
    public DomNode getNodeByKey(Object key, int lockNr)
    {
        OidIterator iterator = lookup(key, lockNr);
        if (iterator != null && iterator.hasNextValue())
        {
            return createNodeFromValue(iterator.nextValue(), lockNr, (short)0);
        }
        return null;
    }

    public abstract OidIterator lookup(Object key, int lockNr);

    public class NodeIteratorWrapper extends AbstractIterableIterator<MinetraNodeIf> implements DomMinetraNodeIteratorIf
    {
        private final OidIterator iterator;
        private final int lockNr;
        private final Object key;
        /**
         * Value buffered by hasNextSkipUnusable, with -1 meaning none; hasNext and next read the
         * iterator directly and ignore it.
         */
        private long nextValue = -1;

        NodeIteratorWrapper(OidIterator iterator, int lockNr, Object key)
        {
            this.iterator = iterator;
            this.lockNr = lockNr;
            this.key = key;
        }

        public short getNodeType()
        {
            return 0;
        }

        public boolean hasNext()
        {
            return iterator.hasNextValue();
        }

        public DomNode next()
        {
            long value = iterator.nextValue();
            return createNodeFromValue(value, lockNr, getNodeType());
        }

        /**
         * Counts by a fresh lookup of the key, so the result covers every value no matter how much
         * this iterator has used, including values in unusable segments, and it costs one full
         * pass.
         */
        public int size()
        {
            OidIterator itr = lookup(key, lockNr);
            int count = 0;
            if (itr != null)
                while (itr.hasNextValue())
                {
                    itr.nextValue();
                    count++;
                }
            return count;
        }

        public boolean hasNextSkipUnusable()
        {
            if (nextValue != -1)
                return true;

            while (iterator.hasNextValue())
            {
                nextValue = iterator.nextValue();
                // The page id taken from the value is mapped to a file number and checked against
                // the session's set of unusable segments.
                int file = Server.getFileNumber(StoredObject.getPageidFromPS(nextValue));
                boolean usable = !getSession().getUnusableSegments().get(file);
                if (!usable)
                {
                    // Unusable values are dropped and the loop goes on, so a run of them is
                    // skipped in one call.
                    nextValue = -1;
                }
                else
                {
                    assert nextValue != -1;
                    return true;
                }
            }
            assert (nextValue == -1);
            return false;
        }

        public DomNode nextSkipUnusable()
        {
            if (nextValue == -1 && !hasNextSkipUnusable())
                throw new NoSuchElementException();
            DomNode result = createNodeFromValue(nextValue, lockNr, getNodeType());
            // Clearing the buffer lets the next hasNextSkipUnusable call move forward again.
            nextValue = -1;
            return result;
        }
    }

    /**
     * Each descriptor getter below returns null unless a subclass overrides it.
     */
    public String getElementURI()
    {
        return null;
    }

    public String getElementName()
    {
        return null;
    }

    public String getAttributeURI()
    {
        return null;
    }

    public String getAttributeName()
    {
        return null;
    }

    public String[] getSelectedElementIndexNames()
    {
        return null;
    }

    public String getMetadataKeyName()
    {
        return null;
    }

    public String getAnalyzerClassName()
    {
        return null;
    }

    public String getPathIndexPath()
    {
        return null;
    }

    public final void rebuildIndex()
    {
        // The rebuild is first queued on the context's index adder and only carried out when
        // doAddIndexes runs.
        DomLibraryChild lc = getDomContext();

        MinetraIndexAdderIf indexAdder = lc.getIndexAdder();
        indexAdder.rebuildIndex(this);
        indexAdder.doAddIndexes();
    }

    abstract boolean prepareForRebuild();

    /**
     * Wraps a single key as a posting, with or without a field number.
     */
    static final CompositePostingInternal postingFromKey(Object object, int fieldNumber)
    {
        return new SingleValuePosting(object, fieldNumber);
    }

    public static final CompositePostingInternal postingFromKey(Object object)
    {
        return new SingleValuePosting(object);
    }

    public void serializePostProcess(DataStreamWriter s) throws IOException
    {
        // Written in the order deserializePostProcess reads it: segment id first, then the
        // configuration.
        SegmentBase sr = getSegment();
        String segId = sr.getId();
        s.writeString(segId);
        MinetraExternalIndexConfigurationIf conf = getPluginConfiguration();
        MinetraExternalIndexConfigurationIf saveConf = null;
        // A stored configuration is always rebuilt as an MinetraMultiPathConfiguration from the
        // getters, whatever class conf has; a null conf stays null.
        if(conf != null) 
            saveConf = new MinetraMultiPathConfiguration(conf.getAnalyzer(), conf.getSubPaths(),
                        conf.getScoreCustomizer(), conf.getAnalyzerOptions(), conf.getTmpMergeFilesPath(),
                        conf.getIndexSegmentIds(), conf.getFinalMergeSchedule(), conf.getFinalMergeLoggingOption());
        s.writeSerialized(saveConf);
    }

    /**
     * Java-serializes the configuration and turns each byte into one char from 0 to 255, so the
     * string length equals the byte count; a null configuration gives null.
     */
    static String serializeConfiguration(MinetraExternalIndexConfigurationIf conf)
    {
        if (conf == null)
            return null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(conf);
            oos.close();
            final char[] charArray = new char[baos.size()];
            // ByteArrayOutputStream.writeTo hands over the whole buffer in one write call from
            // offset 0, which is why the bulk write copies from index 0 and the single-byte write
            // is never needed.
            baos.writeTo(
                    new OutputStream()
                    {
                        public void write(byte[] b, int off, int len)
                        {
                            assert (off == 0);
                            // Masking keeps bytes positive: byte -1 (0xFF) becomes char 255
                            // instead of a sign-extended value.
                            for (int i = 0; i < len; i++)
                                charArray[i] = (char)(b[i] & 0x00FF);
                        }

                        public void write(int b)
                        {
                            throw new UnsupportedOperationException();
                        }
                    });

            return new String(charArray);
        }
        catch (IOException e)
        {
            // The IOException is wrapped unchecked in an MinetraException.
            throw new MinetraException(2, e);
        }
    }
    
    abstract DomLibraryChild getOwnerObject();

    public void deserializePostProcess(Deserializer d) throws IOException
    {
        // Mirrors serializePostProcess: segment id, then a presence flag, with the configuration
        // read only when the flag is set.
        String segId = d.readString();
        MinetraExternalIndexConfigurationIf conf = null;
        boolean existsConf = d.readBoolean();
        if(existsConf)
            conf = (MinetraExternalIndexConfigurationIf)d.readObjectSerialization();
        // The segment is resolved by id and the owner comes from the subclass, then init binds the
        // index to both.
        SegmentBase sr = d.getNodeById(segId);
        DomLibraryChild lc = getOwnerObject();
        init(lc, sr, conf);
    }

    MinetraExternalIndexConfigurationIf getPluginConfiguration()
    {
        // The base index has no plugin configuration, so serializePostProcess stores null unless a
        // subclass overrides this.
        return null;
    }

    void deleteIndex()
    {
        deletePersistentObject();
    }

    /**
     * Statistics and page checks below are left to each subclass.
     */
    abstract long getNumberOfKeys();

    abstract long getNumberOfNodes();

    abstract long getNumberOfIndexedNodes();

    abstract void markIndexPagesList(BasicPagesList bpl);

    abstract boolean checkIndexPagesOwner(ReportPrinter ccp);

    public Set<Integer> getReferencedObjectsPossibleTypes()
    {
        // Every index reports 0 as the only possible type of referenced objects.
        Set<Integer> types = new HashSet<Integer>(1);
        types.add(0);
        return types;
    }


    public abstract boolean isMergeable();
    
    public abstract MinetraIndexDefinitionInfo getIndexDefinitionInfo();
    
    public static final boolean isMultiPathIndex(MinetraIndexBase index) {
    	// Tests getType(), not the stored type byte, so the value compared is not
    	// TYPE_MULTI_PATH_INDEX.
    	return index.getType() == 11;
    }

    public boolean isSelfIndex(MinetraIndexBase index) {
    	String name1 = this.getName();
    	String name2 = index.getName();
    	long owner1 = this.getOwnerId();
    	long owner2 = index.getOwnerId();
    	
    	// Both names and owner ids must match; this index's name must be non-null, or equals
    	// throws a NullPointerException.
    	return name1.equals(name2) && owner1 == owner2;
    }
}
