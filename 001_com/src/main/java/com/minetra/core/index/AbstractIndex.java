/*
 * Base type for stored index objects that live at a page slot. load reads a type byte from the
 * page and create maps it to one of the concrete index classes. Key queries go through the
 * subclass's lookupRange and lookup, whose cursors yield long values; getNodeFromValue and
 * findNode turn those values into nodes, either one at a time or through the NodesByKey iterator.
 * serializePostProcess writes the segment id and an optional plugin configuration, and
 * deserializePostProcess reads them back in the same order, resolves the owner and attaches the
 * index to it.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.external.SingleValuePosting;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.AbstractNode;
import com.minetra.dom.IndexOwnerNode;
import com.minetra.dom.SizedNodeIterator;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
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

/**
 * Base class of all indexes.
 */
public abstract class AbstractIndex extends StoredObject implements NamedIndex, MinetraIndexIf {

    AbstractIndex(Page page, int offset) {
        super(page, offset);
    }

    /**
     * factory
     */
    public static AbstractIndex create(Page page, int offset, int indextype) {
        // Some type codes share a class: 1 and 2 both build a FullTextIndex, and 10 and 11 both
        // build a MetadataFullTextIndex. Any value outside 0..13 throws error code 2 with the page
        // number and slot, so a bad type byte fails here instead of producing a wrong object.
        switch (indextype) {
            case 0:
                return new ValueIndex(page, offset);
            case 1:
            case 2:
                return new FullTextIndex(page, offset);
            case 3:
                return new LibraryNameIndex(page, offset);
            case 4:
                return new LibraryIdIndex(page, offset);
            case 5:
                return new ElementNameIndex(page, offset);
            case 6:
                return new SelectedElementNamesIndex(page, offset);
            case 7:
                return new DocumentIndex(page, offset);
            case 8:
                return new IdAttributeIndex(page, offset);
            case 9:
                return new MetadataValueIndex(page, offset);
            case 10:
            case 11:
                return new MetadataFullTextIndex(page, offset);
            case 12:
                return new PathValueIndex(page, offset);
            case 13:
                return new MultiPathIndex(page, offset);
            default:
                throw new MinetraException(2, "Unknown index type " + indextype + " (page: " + page.getPageNumber() + " slot: " + offset + ")");
        }
    }

    /**
     * factory reading the index type from the page
     */
    public static AbstractIndex load(Page page, int offset) {
        // The type byte stored at the slot decides the subclass, so it must have been written by
        // the same scheme that create understands.
        int indextype = getTypeByte(page, offset);
        return create(page, offset, indextype);
    }

    /**
     * attach this index to the given node in the given segment
     */
    abstract void attach(IndexOwnerNode ref, SegmentBase segment, MinetraExternalIndexConfigurationIf pluginConfiguration);

    /**
     * attach this index to the given node in the node's segment
     */
    final void attach(IndexOwnerNode ref, MinetraExternalIndexConfigurationIf pluginConfiguration) {
        // Convenience form that uses the owner's own segment; the abstract overload also serves
        // deserialization, where the segment is read separately.
        attach(ref, ref.getSegmentRefObject(), pluginConfiguration);
    }

    /**
     * gets internally stored name of this index
     */
    abstract String getStoredName();

    /**
     * sets internally stored name of this index
     */
    abstract void storeName(String newName);

    /**
     * returns the name of this index
     */
    public String getName() {
        return getStoredName();
    }

    /**
     * sets the name of this index
     */
    public void setName(String name) {
        // Empty names are rejected before storeName is reached, so subclasses never store one
        // through this path.
        Assert.paramNotEmpty(name, "name");
        storeName(name);
    }

    /**
     * @return the node that this index is attached to
     */
    public abstract IndexOwnerNode getOwnerNode();

    /**
     * Detaches index from lc
     */
    abstract void detach(IndexOwnerNode lc);

    public final NodeKeyIterator keyRange(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean reverse) {
        // The bound, prefix, exclusivity and direction flags are passed unchanged to the subclass;
        // the wrapper only adds per-key access to the matching nodes.
        final IndexIterator iterator = lookupRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, reverse);
        return new KeyIterator(iterator);
    }

    abstract IndexIterator lookupRange(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean reverse);

    public final NodeKeyIterator getKeys() {
        // Null bounds with every flag false; getKeysDescending differs only in the reverse flag,
        // and the "From" variants only set the start bound.
        return keyRange(null, null, false, false, false, false, false);
    }

    public final NodeKeyIterator getKeysFrom(Object key) {
        return keyRange(key, null, false, false, false, false, false);
    }

    public final NodeKeyIterator getKeysDescending() {
        return keyRange(null, null, false, false, false, false, true);
    }

    public final NodeKeyIterator getKeysDescendingFrom(Object key) {
        return keyRange(key, null, false, false, false, false, true);
    }

    /**
     * Adapts an IndexIterator to key iteration and remembers the key last returned, so getNodes
     * can report the nodes for that key.
     */
    private final class KeyIterator extends AbstractIterableIterator<Object> implements NodeKeyIterator {
        private final IndexIterator iterator;
        private Object lastValue;

        KeyIterator(IndexIterator iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Object next() {
            lastValue = iterator.next();
            return lastValue;
        }

        public SizedNodeIterator getNodes() {
            // Relies on next() having been called first: the cursor comes from the iterator's
            // current position and lastValue supplies the key, which is null before the first
            // next().
            final IndexCursor2 values = iterator.currentNode();
            // Lock type 0 is always used here, whatever the lock type of the range query.
            return wrapNodes(values, 0, lastValue);
        }
    }

    /* ---- value methods ---- */

    /**
     * Get a node from the index values
     */
    public AbstractNode getNodeFromValue(long value, int lockType, short nodeType) {
        // The base version ignores nodeType and resolves the value only through findNode with the
        // given lock type.
        return findNode(value, lockType);
    }

    public abstract AbstractNode findNode(long value, int lockType);

    public final SizedNodeIterator getNodesByKey(Object key) {
        return getNodesForKey(key, 0);
    }

    final SizedNodeIterator getNodesForKey(Object key, int lockType) {
        final IndexCursor2 iterator = lookup(key, lockType);
        // lookup may return null when the key is absent; wrapNodes turns that into an empty list
        // instead of a null result.
        return wrapNodes(iterator, lockType, key);
    }

    protected SizedNodeIterator wrapNodes(IndexCursor2 iterator, int lockType, Object key) {
        if (iterator == null) {
            return new EmptyNodeList();
        }
        return new NodesByKey(iterator, lockType, key);
    }

    public final AbstractNode getNodeByKey(Object key) {
        return getNodeByKeyLocked(key, 0);
    }

    public AbstractNode getNodeByKeyLocked(Object key, int lockType) {
        final IndexCursor2 iterator = lookup(key, lockType);
        // Only the first value under the key is used, so for a key with several nodes the others
        // are ignored; null comes back when the cursor is null or empty.
        if (iterator != null && iterator.hasNextValue2()) {
            return getNodeFromValue(iterator.nextValue2(), lockType, (short) 0);
        }
        return null;
    }

    public abstract IndexCursor2 lookup(Object key, int lockType);

    /**
     * Iterates the nodes for one key. Use either hasNext/next or hasNextUsable/nextUsable, because
     * both advance the same cursor, and a value buffered by hasNextUsable is only given back by
     * nextUsable.
     */
    public class NodesByKey extends AbstractIterableIterator<MinetraNodeIf> implements SizedNodeIterator {
        public short getNodeType() {
            return 0;
        }

        NodesByKey(IndexCursor2 iterator, int lockType, Object key) {
            this.iterator = iterator;
            this.lockType = lockType;
            this.key = key;
        }

        public boolean hasNext() {
            return iterator.hasNextValue2();
        }

        public AbstractNode next() {
            final long nextValue = iterator.nextValue2();
            return getNodeFromValue(nextValue, lockType, getNodeType());
        }

        public int size() {
            // Counts with a fresh lookup, so the result does not depend on how far this iterator
            // has advanced; each call scans every value under the key.
            IndexCursor2 itr = AbstractIndex.this.lookup(key, lockType);
            int count = 0;
            if (itr != null) {
                while (itr.hasNextValue2()) {
                    itr.nextValue2();
                    ++count;
                }
            }

            return count;
        }

        /*
             Skips values that lie in unusable segments.
          */
        public boolean hasNextUsable() {
            // A value fetched by an earlier hasNextUsable call is still waiting, so the cursor
            // must not move again until nextUsable consumes it.
            if (pendingValue != -1) {
                return true;
            }

            while (iterator.hasNextValue2()) {
                pendingValue = iterator.nextValue2();
                // The value is split into its page id, the page id into a file number, and that
                // file is checked in the session's set of unusable segments; values in such files
                // are dropped and the loop continues.
                int file = Server.getFileNumber(StoredObject.getPageidFromPS(pendingValue));
                if (getSession().getUnusableSegments().get(file)) {
                    pendingValue = -1;
                    continue;
                }
                assert pendingValue != -1;
                return true;
            }
            assert pendingValue == -1;
            return false;
        }

        public AbstractNode nextUsable() {
            // Calling nextUsable without hasNextUsable still works, because the search runs here;
            // when no usable value remains, NoSuchElementException is thrown.
            if (pendingValue == -1 && !hasNextUsable()) {
                throw new NoSuchElementException();
            }

            AbstractNode node = getNodeFromValue(pendingValue, lockType, getNodeType());
            // Clearing the buffer makes the next hasNextUsable advance the cursor instead of
            // returning the same value again.
            pendingValue = -1;

            return node;
        }

        private final IndexCursor2 iterator;
        private final int lockType;
        private final Object key;
        private long pendingValue = -1;
    }
    /* ---- attribute information ---- */

    /**
     * Get the ElementNodeURI the index is bound to (if any).
     */
    public String getElementURI() {
        // The base index is bound to no element or attribute; these getters return null unless a
        // subclass overrides them.
        return null;
    }

    /**
     * Get the ElementNodeName the index is bound to (if any)
     */
    public String getElementName() {
        return null;
    }

    /**
     * Get the AttributeNodeURI this index is bound to (if any)
     */
    public String getAttributeURI() {
        return null;
    }

    /**
     * Get the AttributeNodeName this index is bound to (if any)
     */
    public String getAttributeName() {
        return null;
    }

    public String[] getSelectedElementIndexNames() {
        return null;
    }

    public String getMetadataKeyName() {
        return null;
    }

    public String getAnalyzerClassName() {
        return null;
    }

    public String getPathIndexPath() {
        return null;
    }

    public final void rebuildIndex() {
        final IndexOwnerNode lc = getOwnerNode();
        // The rebuild is first registered with the owner's index adder and then run by
        // doAddIndexes; without the second call the rebuild would only be queued.
        final MinetraIndexAdderIf indexAdder = lc.getIndexAdder();
        indexAdder.rebuildIndex(this);
        indexAdder.doAddIndexes();
    }

    abstract boolean isOrdered();

    /* ---- serialized form ---- */

    public static final CompositePostingInternal createPosting(Object key) {
        return new SingleValuePosting(key);
    }

    /**
     * Default serialization routine allowing to add other
     * data to a serialized object.
     */
    public void serializePostProcess(DataStreamWriter ss) throws IOException {
        // Write order must match deserializePostProcess, which reads the segment id first and then
        // the optional configuration.
        ss.writeString(getSegment().getId());
        final MinetraExternalIndexConfigurationIf pluginConfiguration = getPluginConfig();
        MinetraExternalIndexConfigurationIf pluginConfigurationSaved = null;
        if (pluginConfiguration != null) {
            // Copying makes the stored object an MinetraMultiPathConfiguration, whatever class
            // pluginConfiguration has.
            pluginConfigurationSaved = new MinetraMultiPathConfiguration(pluginConfiguration.getAnalyzer(), pluginConfiguration.getSubPaths(), pluginConfiguration.getScoreCustomizer(), pluginConfiguration.getAnalyzerOptions(), pluginConfiguration.getTmpMergeFilesPath(), pluginConfiguration.getIndexSegmentIds(), pluginConfiguration.getFinalMergeSchedule(), pluginConfiguration.getFinalMergeLoggingOption());
        }
        // A null is written when the index has no plugin configuration, which the reading side
        // treats as "no config".
        ss.writeJavaSerialized(pluginConfigurationSaved);
    }

    static String serializeConfigToString(MinetraExternalIndexConfigurationIf pluginConfiguration) {
        // Null configuration gives a null string instead of serialized bytes.
        if (pluginConfiguration == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos;
            oos = new ObjectOutputStream(bos);
            oos.writeObject(pluginConfiguration);
            oos.close();
            // The array is sized to the full byte count, since ByteArrayOutputStream.writeTo hands
            // over its whole buffer in one write(byte[], 0, count) call; the single-byte write is
            // never used on that path.
            final char[] charArray = new char[bos.size()];
            bos.writeTo(new OutputStream() {
                @Override
                public void write(int b) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void write(byte b[], int off, int len) {
                    assert (off == 0);
                    for (int i = 0; i < len; i++) {
                        // Each byte becomes one char from 0 to 255; for example byte -2 widens to
                        // int -2, and masking with 0xFF gives 254, so no sign bits reach the char.
                        charArray[i] = (char) (((int) b[i]) & 0xFF);
                    }
                }
            });
            return new String(charArray);
        } catch (IOException e) {
            // IOException is rethrown as MinetraException with code 2.
            throw new MinetraException(2, e);
        }
    }

    abstract IndexOwnerNode resolveOwner();

    /**
     * Default deserialization routine.
     */
    public void deserializePostProcess(Deserializer dd) throws IOException {
        // Reads mirror serializePostProcess: segment id, then a presence flag and, only when it is
        // set, the serialized configuration.
        String segId = dd.readString();
        MinetraExternalIndexConfigurationIf config = null;
        boolean existsConfig = dd.readBoolean();
        if (existsConfig) {
            config = (MinetraExternalIndexConfigurationIf) dd.readSerializable();
        }
        // The segment is looked up by the id stored at serialization time.
        SegmentBase seg = dd.getNodeById(segId);

        IndexOwnerNode lc = resolveOwner();
        // The owner comes from the subclass, and attach is called with the restored segment
        // instead of the owner's own segment.
        attach(lc, seg, config);
        // note: pluginConfiguration may be null; this is ok.
    }

    MinetraExternalIndexConfigurationIf getPluginConfig() {
        // Indexes without a plugin configuration keep this default, so serialization writes a null
        // configuration for them.
        return null;
    }

    /**
     * Deletes the persistent index object.
     */
    void delete() {
        // Removes the stored object through StoredObject; detaching from the owner is a separate
        // step done by detach.
        deletePersistentObject();
    }

    /* ---- total index statistics ---- */

    abstract long getNumberOfIndexedNodes();

    abstract void collectPages(BasicPagesList result);

    abstract boolean accept(ReportPrinter readTracker);

    /**
     * Returns the node kinds indexed by this index
     */
    public Set<Integer> getDefaultTypes() {
        // By default the set holds only node kind 0; subclasses that index other kinds override
        // this.
        Set<Integer> defaultTypesAttr = new HashSet<Integer>(1);
        defaultTypesAttr.add(0);
        return defaultTypesAttr;
    }

    public abstract boolean isUnique();

    public abstract ElementProvider getElementProvider();

    public static final boolean isElementIndex(AbstractIndex index) {
        // True only when getType() returns 11; the type byte that create reads is a different
        // value and is not consulted here.
        return index.getType() == 11;
    }

}
