package com.minetra.lucene;

import com.google.common.collect.Lists;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.kernel.Connection;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.util.MinetraDataInputStream;

import java.io.IOException;
import java.util.List;

/**
 * Represents everything that is needed to find an external Lucene index.
 */
public class LIContext {

    /**
     * The long fields below are stored routing ids that locate persistent records of this index.
     */
    private final long indexRecord;

    private final long blackLists;

    private final long compressMap;

    private final long indexesList;

    private final long configDoc;

    private final String liName;

    private final String indexName;

    private final long minetraIdxNodeid;

    private final int indexOptions;

    private final String version;

    private MinetraSegmentIf.SegmentState indexOldState;

    /**
     * Constructs a new  context.
     *
     * @param indexRecord
     *            The routing id to the on disk record with necessary internal
     *            data of this index
     * @param blackLists
     *            The routing id to the on disk with deleted Results
     * @param compressMap
     *            The routing id to the on disk with dictionary
     * @param indexesList
     *            The routing id to the on disk with all segment xml ids
     * @param configDoc
     *            The routing id to the configuration document stored in a Master
     *            segment.
     * @param liName
     *            The name of external index stored in a Master segment.
     * @param indexName
     *            Index name
     * @param minetraIdxId
     *            representation of Minetra index stored in XML Document
     * @param indexOption
     *            options used when creating this Lucene index.
     * @param version
     *            version of lucene index
     */
    public LIContext(long indexRecord, long blackLists, long compressMap, long indexesList, long configDoc, String liName, String indexName,
            long minetraIdxId, int indexOption, String version) {
        this.indexRecord = indexRecord;
        this.blackLists = blackLists;
        this.compressMap = compressMap;
        this.indexesList = indexesList;
        this.configDoc = configDoc;
        this.liName = liName;
        this.indexName = indexName;
        this.minetraIdxNodeid = minetraIdxId;
        this.indexOptions = indexOption;
        this.version = version;
    }

    /**
     * Returns the name of the external index.
     *
     * @return External index name.
     */
    public String getLIName() {
        return liName;
    }

    /**
     * Returns the name of the index.
     *
     * @return Index name.
     */
    public String getName() {
        return indexName;
    }

    /**
     * Returns the id of the index record of the external index.
     *
     * @return Index record id.
     */
    public long getIndexRecordId() {
        return indexRecord;
    }

    /**
     * Returns block list of the external index.
     *
     * @return Black list id.
     */
    public long getBlackListsId() {
        return blackLists;
    }

    /**
     * Returns a bitmask of index options used to index the data.
     *
     * @return Index options.
     */
    public int getIndexOptions() {
        return indexOptions;
    }

    /**
     * Returns External Index Info Record associated with this External index
     * context.
     *
     * @param session
     *            Session used to read segment.
     * @return External Index Info Record.
     */
    public ExternalIndexInfoRecord getExternalIndexInfoRecord(Session session) {
        return ExternalIndex.getExternalIndexInfoRecord(session, indexRecord);
    }

    /**
     * Returns Black Lists of the external index.
     *
     * @param session
     *            Session used to read segment.
     */
    public ExternalIndexBlackLists getExternalIndexBlackLists(Session session) {
        return ExternalIndex.getExternalIndexBlackLists(session, blackLists);
    }

    public LICompressionMapping getExternalIndexCompressMapping(Session session) {
        return LICompressionMapping.getCompressionMapping(session, compressMap);
    }

    public LIList getLuceneIndexesList(Session session) {
        return LIList.getLuceneIndexesList(session, indexesList);
    }

    /**
     * Returns configuration of the external index.
     *
     * @param session
     *            Session used to read segment.
     */
    public MinetraExternalIndexConfigurationIf getExternalIndexConfig(Session session) {
        DomDocument doc = getConfigDoc(session);
        return SubPathXmlConfiguration.getExternalIndexConfiguration(doc, this);
    }

    public DomDocument getConfigDoc(Session session) {
        // The routing id packs a page id and a slot; both are needed to open the stored document.
        final long pageid = StoredObject.getPageidFromPS(configDoc);
        final int slot = StoredObject.getSlotFromPS(configDoc);
        final Page page = session.getPage(pageid);
        final DomDocument doc = DomDocument.newDomDocument(page, slot);
        return doc;
    }

    public List<String> getSubIndexesSegmentIds(Session session) {
        DomDocument doc = getConfigDoc(session);
        List<String> result = Lists.newArrayList();
        final MultiPathConfigurationDocument config = session.externalIndexGetConfigurationDocument(this, doc);
        // get list of segments which belong to this Lucene index, skipping the first entry
        final int size = config.getSegmentIds().size();
        assert size >= 3;
        for (int i = 1; i < size; ++i) {
            final String id = ((MultiPathConfigurationDocument.SegmentIds) config.getSegmentIds().get(i)).getSegmentId();
            result.add(id);
        }
        return result;
    }

    public long getIndexNodeid() {
        return minetraIdxNodeid;
    }

    /**
     * The master segment is the one owning the page of the configuration document.
     */
    public SegmentBase getMasterSegment(Session session) {
        final long pageid = StoredObject.getPageidFromPS(configDoc);
        return session.getSegmentRef(pageid);
    }

    /**
     * The Lucene index segment is the one owning the page of the Minetra index node.
     */
    public SegmentBase getLuceneIndexSegment(Session session) {
        final long pageid = StoredObject.getPageidFromPS(minetraIdxNodeid);
        return session.getSegmentRef(pageid);
    }

    /**
     * Returns null when no score customizer class is configured. Otherwise the class is loaded and
     * initialized through the default user class loader, and each call creates a new instance. A
     * missing or inaccessible class becomes error 1201, a failed instantiation error 1202. A class
     * that does not implement MinetraScoreCustomizerIf fails the cast.
     */
    public MinetraScoreCustomizerIf getScoreCustomizer(Session session) {
        final String scoreCustomizerClassname = getExternalIndexConfig(session).getScoreCustomizer();
        if (scoreCustomizerClassname == null) {
            return null;
        }

        MinetraScoreCustomizerIf scoreCustomizer = null;

        try {
            ClassLoader loader = TransactionSession.getDefaultUserClassLoader();
            Class<?> clazz = Class.forName(scoreCustomizerClassname, true, loader);
            scoreCustomizer = (MinetraScoreCustomizerIf) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new MinetraException(1201, e);
        } catch (InstantiationException e) {
            throw new MinetraException(1202, e);
        } catch (IllegalAccessException e) {
            throw new MinetraException(1201, e);
        }

        return scoreCustomizer;
    }

    /**
     * Returns required final merge schedule of the external index.
     *
     * @param session
     *            Session used to read segment.
     */
    public String getFinalMergeSchedule(Session session) {
        // Each call reads the configuration document again.
        return getExternalIndexConfig(session).getFinalMergeSchedule();
    }

    /**
     * Field order here must match read exactly: the node id goes first, although the constructor
     * takes the index record first.
     */
    public void write(Connection output) throws IOException {
        output.writeLong(minetraIdxNodeid);
        output.writeLong(indexRecord);
        output.writeLong(blackLists);
        output.writeLong(compressMap);
        output.writeLong(indexesList);
        output.writeLong(configDoc);
        output.writeUTF(liName);
        output.writeUTF(indexName);
        output.writeInt(indexOptions);
        output.writeUTF(version);
    }

    /**
     * Reads fields in the order write emits them.
     */
    public static LIContext read(MinetraDataInputStream input) throws IOException {
        final long minetraIdxNodeid = input.readLong();
        final long indexRecord = input.readLong();
        final long blackLists = input.readLong();
        final long compressMap = input.readLong();
        final long indexesList = input.readLong();
        final long configDoc = input.readLong();
        final String liName = input.readUTF();
        final String indexName = input.readUTF();
        final int indexOptions = input.readInt();
        final String version = input.readUTF();
        // Arguments are put back into constructor order, with the node id moved to the eighth
        // position.
        return new LIContext(indexRecord, blackLists, compressMap, indexesList, configDoc, liName, indexName, minetraIdxNodeid, indexOptions, version);
    }

    /**
     * While set, this state is returned by getIndexState instead of the master segment's state;
     * passing null restores the lookup.
     */
    public void setIndexOldState(MinetraSegmentIf.SegmentState state) {
        indexOldState = state;
    }

    public MinetraSegmentIf.SegmentState getIndexState(Session session) {
        if (indexOldState != null) { return indexOldState; }
        return getMasterSegment(session).getState();
    }

    public String getVersion() {
        return version;
    }

}
