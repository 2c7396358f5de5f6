/*
 * Describes one external index as a set of stored-object ids plus names, an options bit mask and a
 * version string, and resolves those ids into live objects through a Session only when asked. Two
 * ids, configDocId and indexNodeId, are packed page/slot values that are split with StoredObject
 * before the page is fetched; the other ids go unchanged to the open method of their store.
 * Configuration-derived values are rebuilt from the stored configuration document on every call,
 * so the only state kept is the ids, the names, the options and an optional segment-state
 * override. write and read persist the fields in one fixed order.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.DataInputReader;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class ExternalIndexDescriptor {
	
	/**
	 * The info-record, black-list and compression-map ids, like indexesListId, are handed as they
	 * are to their open calls and are never split into page and slot.
	 */
	private final long indexRecordId;
	private final long blackListsId;
	private final long compressMapId;
	
	private final long indexesListId;
	private final long configDocId;					// pageid:slot of configuration document

	private final String liName;
	/**
	 * The only mutable name: setName changes it and a later write persists the new value, while
	 * liName stays fixed.
	 */
	private String indexName;
	
	private final long indexNodeId;					// pageid:slot of index node
	private final int indexOptions;

	private final String version;
	
	private SegmentState segmentState;				// overrides the state of the configuration segment when set
	
	
	/**
	 * The index node id is the eighth argument here but the first long in the serialized form, so
	 * read gathers its locals in stream order and reorders them for this call.
	 */
	public ExternalIndexDescriptor(long indexRecord, long blackLists, long compressMap, long indexesList, long configDoc, String liName, 
				String indexName, long minetraIdxId, int indexOptions, String minetraVersion) {
		this.indexRecordId = indexRecord;
		this.blackListsId = blackLists;
		this.compressMapId = compressMap;
		this.indexesListId = indexesList;
		this.configDocId = configDoc;
		this.liName = liName;
		this.indexName = indexName;
		this.indexNodeId = minetraIdxId;
		this.indexOptions = indexOptions;
		this.version = minetraVersion; 
	}
	
	
	public String getLIName() {
		return liName;
	}
	
	public String getName() {
		return indexName;
	}
	
	public void setName(String newName) {
		indexName = newName;
	}
	
	public long getIndexRecordId() {
		return indexRecordId;
	}
	
	public long getBlackListsId() {
		return blackListsId;
	}
	
	public int getIndexOptions() {
		return indexOptions;
	}
	
	public ExternalIndexInfoRecord getIndexInfoRecord(Session session) {
		return ExternalIndex.getExternalIndexInfoRecord(session, indexRecordId);
	}
	
	public LsnIndex getBlackLists(Session session) {
		return ExternalIndex.getCompressionMappingStore(session, blackListsId);
	}
	
	public CompressionMapping getCompressMap(Session session) {
		return CompressionMapping.open(session, compressMapId);
	}
	
	public SearchIndexRegistry getIndexesList(Session session) {
		return SearchIndexRegistry.open(session, indexesListId);
	}
	
	/**
	 * Fetches and parses the configuration document on each call, so createScoreCustomizer and
	 * getFinalMergeSchedule each pay a page read and a fresh configuration build.
	 */
	public MinetraExternalIndexConfigurationIf getConfiguration(Session session) {
		DomDocument doc = getConfigDocument(session);
		return SubPathXmlConfiguration.getExternalIndexConfig(doc, this);
	}
	
	/**
	 * The page part of configDocId selects the page through the session and the slot part selects
	 * the DOM document within it.
	 */
	public DomDocument getConfigDocument(Session session) {
		long pageid = StoredObject.getPageidFromPS(configDocId);
		int slot = StoredObject.getSlotFromPS(configDocId);
		Page page = session.getPage(pageid);
		return DomDocument.newDomDocument(page, slot);
	}
		
	/**
	 * Returns the configured segment ids without the entry at index 0; with assertions enabled
	 * fewer than three entries fail, and entries [a, b, c] yield [b, c].
	 */
	public List<String> getSegmentIds(Session session) {
		DomDocument doc = getConfigDocument(session);
		List<String> result = Lists.newArrayList();
		MultiPathConfigurationDocument config = session.externalIndexGetConfigurationDocument(this, doc);
		int size = config.getSegmentIds().size();
		assert size >= 3;
		for (int i = 1; i < size; i++) {
			String id = config.getSegmentIds().get(i).getSegmentId();
			result.add(id);
		}
		return result;
	}

	public long getIndexNodeId() {
		return indexNodeId;
	}
	
	public MinetraIndex getIndex(Session session) {
		long pageid = StoredObject.getPageidFromPS(indexNodeId);
		int slot = StoredObject.getSlotFromPS(indexNodeId);
		Page page = session.getPage(pageid);
		return MinetraIndex.openIndex(page, slot);
	}
	
	/**
	 * Only the page part of the packed id is needed to find the owning segment; the slot is
	 * ignored here and in getIndexSegment.
	 */
	public SegmentBase getConfigSegment(Session session) {
		long pageid = StoredObject.getPageidFromPS(configDocId);
		return session.getSegmentRef(pageid);
	}
	
	public SegmentBase getIndexSegment(Session session) {
		long pageid = StoredObject.getPageidFromPS(indexNodeId);
		return session.getSegmentRef(pageid);
	}
	
	/**
	 * Returns null when the configuration names no score customizer; otherwise the named class is
	 * loaded and initialized through the default user class loader and built with its no-argument
	 * constructor, so a class not implementing MinetraScoreCustomizerIf fails the cast with an
	 * unchecked ClassCastException.
	 */
	public MinetraScoreCustomizerIf createScoreCustomizer(Session session) {
		String scoreCustomizerClassname = getConfiguration(session).getScoreCustomizer();
		if (scoreCustomizerClassname == null) {
			return null;
		}
		try {
			ClassLoader loader = TransactionSession.getDefaultUserClassLoader();
			Class<?> clazz = Class.forName(scoreCustomizerClassname, true, loader);
			return (MinetraScoreCustomizerIf) clazz.newInstance();
		} catch(ClassNotFoundException cnf) {
			throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, cnf);
		} catch(InstantiationException ie) {
			throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, ie);
		} catch(IllegalAccessException iae) {
			throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, iae);
		}	
	}
	
	public String getFinalMergeSchedule(Session session) {
		return getConfiguration(session).getFinalMergeSchedule();
	}

	/**
	 * The order here must match read exactly: six longs starting with indexNodeId, then liName and
	 * indexName, the options int and the version. writeUTF throws on a null string or one whose
	 * encoding exceeds 65535 bytes, so all three strings must be set.
	 */
	public void write(DataOutput output) throws IOException {
		output.writeLong(indexNodeId);
		output.writeLong(indexRecordId);
		output.writeLong(blackListsId);
		output.writeLong(compressMapId);
		output.writeLong(indexesListId);
		output.writeLong(configDocId);
		output.writeUTF(liName);
		output.writeUTF(indexName);
		output.writeInt(indexOptions);
		output.writeUTF(version);
	}
	
	public static ExternalIndexDescriptor read(DataInputReader input) throws IOException {
		long minetraIdxNodeid = input.readLong();
		long indexRecord = input.readLong();
		long blackLists = input.readLong();
		long compressMap = input.readLong();
		long indexesList = input.readLong();
		long configDoc = input.readLong();
		String liName = input.readUTF();
		String indexName = input.readUTF();
		int indexOptions = input.readInt();
		String version = input.readUTF();
		return new ExternalIndexDescriptor(indexRecord, blackLists, compressMap, indexesList, configDoc, liName, indexName, minetraIdxNodeid, indexOptions, version);
	}

	/**
	 * A non-null state set here takes precedence in getState; passing null restores the lookup of
	 * the configuration segment's own state.
	 */
	public void setState(SegmentState state) {
		this.segmentState = state;
	}
	
	public SegmentState getState(Session session) {
		if (segmentState != null) {
			return segmentState;
		}
		return getConfigSegment(session).getState();
	}

	public String getVersion() {
		return version;
	}
	
	/**
	 * True only when the VERSION_INFO bit is set in indexOptions; other bits do not affect the
	 * result.
	 */
	public boolean isStoreVersionInfo() {
		return (this.indexOptions & MinetraIndexIf.VERSION_INFO) != 0;
	}
}
