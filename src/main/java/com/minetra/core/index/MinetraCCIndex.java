package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.traversal.DomTreeWalker;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Index whose keys are produced by a node filter class.
 *
 * It is built from three trees: keyNodeMap has the key as key and the node
 * as value, used for finding nodes with a given key. documentKeyMap has
 * document and key as key and the node as value, used to remove all entries
 * of a document from keyNodeMap. documentTimeMap has the document as key and
 * its modification date as value, used to determine if a document has
 * changed since it was indexed.
 */
final class MinetraCCIndex extends MinetraCCIndexStore implements
		MinetraCCIndexIf {

	MinetraCCIndex(final Page page, final int slot) {
		super(page, slot);
	}

	//
	// hook for factory functions
	//

	public static MinetraCCIndex createMinetraCCIndex(DomLibraryChild context,
			String nodeFilterClassName, String name) {
		MinetraCCIndex index = createMinetraCCIndex(context, 7, name,
				nodeFilterClassName);
		// initialize the index trees
		index.init(context, null);
		return index;
	}

	private BtreeIndex createBtreeIndex(final SegmentBase segment,
			final int keytype) {
		final BtreeIndex index = BtreeIndex.createBtreeIndex(segment, keytype);
		index.setContainingIndex(this);
		return index;
	}

	@Override
	void init(final DomLibraryChild context, final SegmentBase segment,
			final MinetraExternalIndexConfigurationIf plugin) {
		// This index takes no external plugin configuration.
		assert plugin == null;
		setDomContext(context);
		setKeyNodeMap(createBtreeIndex(segment, 0));
		setDocumentTimeMap(createBtreeIndex(segment, 5));
		setDocumentKeyMap(createBtreeIndex(segment, 6));
	}

	@Override
	public int getOptions() {
		return 0x0; // no options supported so far
	}

	@Override
	public DomNode createNodeFromValue(final long ps, final int lockType) {
		return DomNode.createNodeByCPS(getSession(), ps, lockType);
	}

	@Override
	public IndexKeyIterator getKeyIteratorInRange(Object startKey, Object endKey,
			boolean startPartialKeyAllowed, boolean endPartialKeyAllowed,
			boolean startExclusive, boolean endExclusive, boolean backward) {
		final BtreeIndex keyNodeMap = getKeyNodeMap();
		return keyNodeMap.getKeysInRange(startKey, endKey,
				startPartialKeyAllowed, endPartialKeyAllowed, startExclusive,
				endExclusive, backward);
	}

	@Override
	public OidIterator lookup(Object key, int lockType) {
		return getKeyNodeMap().lookup(key, lockType);
	}

	@Override
	public boolean indexDocument(Document document) {
		return indexDocument(document, null);
	}

	// get the filter, and check if it's the right kind.
	// if not, give an exception!
	private MinetraIndexNodeFilterIf instantiateFilter(final ClassLoader cl) {
		// A null class loader leaves the class lookup to the session. Failing to find, create or
		// access the class becomes an MinetraException with its own code.
		final String nodeFilterClassName = getNodeFilterClassName();
		try {
			final Class<?> filterClass;
			if (cl == null)
				filterClass = getSession().classForName(nodeFilterClassName);
			else
				filterClass = Class.forName(nodeFilterClassName, true, cl);
			return (MinetraIndexNodeFilterIf) filterClass.newInstance();
		} catch (java.lang.ClassNotFoundException e) {
			throw new MinetraException(1201, e, nodeFilterClassName);
		} catch (java.lang.InstantiationException e) {
			throw new MinetraException(1202, e);
		} catch (java.lang.IllegalAccessException e) {
			throw new MinetraException(1203, e);
		}
	}

	private DomTreeWalker getDocumentInclusiveTreeWalker(
			final DomDocument document, final MinetraIndexNodeFilterIf filter) {
		// nextNode offers the document node itself once, before the walker's own nodes, and
		// returns it only if the filter accepts it.
		return new DomTreeWalker(document, -1L, filter, false) {
			private boolean documentWalked;

			// first returns the document itself, if the filter accepts it
			public DomNode nextNode() {
				if (!documentWalked) {
					documentWalked = true;
					if (filter.acceptNode(document) == 1)
						return document;
				}
				return super.nextNode();
			}
		};
	}

	/**
	 * Returns false without changes when the stored modification time equals the document's.
	 * Otherwise the earlier entries are removed first, so no stale keys remain, and the document
	 * is indexed again.
	 */
	@Override
	public synchronized boolean indexDocument(final Document document,
			final ClassLoader cl) {
		final BtreeIndex keyNodeMap = getKeyNodeMap();
		final BtreeIndex documentTimeMap = getDocumentTimeMap();
		final BtreeIndex documentKeyMap = getDocumentKeyMap();

		final DomDocument doc = (DomDocument) document;

		// should this document be indexed?
		final OidIterator indexedDate = documentTimeMap.lookup(doc, 0);
		final long modifiedDate = doc.getLastModified().getTime();
		if (indexedDate != null && indexedDate.hasNextValue()) {
			// the document is already indexed.
			if (modifiedDate == indexedDate.nextValue())
				return false; // document was not changed, so is already
			// indexed
			removeDocument(document);
		}

		// keys on document. get function from index
		final MinetraIndexNodeFilterIf filter = instantiateFilter(cl);

		// record the modification date of the indexed document
		documentTimeMap.add(postingFromKey(doc), modifiedDate, 0, true, false);

		// for the document, insert key+document and key+node+document
		final DocumentString ds = new DocumentString();
		ds.document = doc;
		DomTreeWalker treeWalker = getDocumentInclusiveTreeWalker(doc, filter);
		DomNode node;
		while ((node = treeWalker.nextNode()) != null) {
			// A null key list skips the node. Null and empty strings in the list are skipped as
			// well, and removeDocument starts its scan at the document paired with an empty
			// string.
			final List<String> keys = filter.getKeys(node);
			if (keys == null)
				continue;
			for (int i = 0; i < keys.size(); i++) {
				final String keyString = keys.get(i);
				if (keyString == null || "".equals(keyString))
					continue;
				// index on document+key, node as value. used to remove
				// documents.
				ds.string = keyString;
				// Both entries are written for every key. The documentKeyMap entry is the only
				// record removeDocument uses to find what to delete from keyNodeMap.
				documentKeyMap.add(postingFromKey(ds), node.getPageAndSlot(),
						0, false, false);
				// index on key, node as value. used to find nodes.
				keyNodeMap.add(postingFromKey(keyString), node
						.getPageAndSlot(), 0, false, false);
			}
		}
		// True means the document was indexed again or for the first time.
		return true;
	}

	/**
	 * Reads documentKeyMap from the document with an empty key onward and stops at the first entry
	 * of another document. Each value node is removed from keyNodeMap under that key. Only after
	 * that are the document's documentKeyMap and documentTimeMap entries deleted, because they are
	 * needed to find the keyNodeMap entries.
	 */
	@Override
	public synchronized void removeDocument(final Document document) {
		final BtreeIndex keyNodeMap = getKeyNodeMap();
		final BtreeIndex documentTimeMap = getDocumentTimeMap();
		final BtreeIndex documentKeyMap = getDocumentKeyMap();

		final DomDocument doc = (DomDocument) document;
		final DocumentString emptystring = new DocumentString();
		emptystring.document = doc;
		emptystring.string = "";
		final IndexKeyIterator keys = documentKeyMap.getKeysInRange(
				emptystring, null, false, false, false, false, false);
		while (keys.hasNext()) {
			final DocumentString ds = (DocumentString) keys.next();
			if (!ds.document.equals(doc))
				break;
			final OidIterator nodes = keys.getValues();
			while (nodes.hasNextValue()) {
				final long node = nodes.nextValue();
				keyNodeMap.remove(postingFromKey(ds.string), node, 0);
			}
		}
		// remove from documentkeyindex.
		documentKeyMap.removeKeysStartingWith(emptystring);
		// remove from document-date index
		documentTimeMap.removeKey(doc);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean isKeySorted() {
		return true;
	}

	@Override
	boolean prepareForRebuild() {
		final int options = getOptions();
		getKeyNodeMap().prepareForRebuild(options);
		getDocumentTimeMap().prepareForRebuild(options);
		getDocumentKeyMap().prepareForRebuild(options);
		return false;
	}

	@Override
	public void updateStatistics() {
		// no statistics yet
	}

	@Override
	public long getStoragePages() {
		return (getKeyNodeMap().getStoragePages()
				+ getDocumentTimeMap().getStoragePages() + getDocumentKeyMap()
				.getStoragePages());
	}

	@Override
	void deleteIndex() {
		getKeyNodeMap().deleteIndexBase(this);
		getDocumentTimeMap().deleteIndexBase(this);
		getDocumentKeyMap().deleteIndexBase(this);
		deletePersistentObject();
	}

	@Override
	void markIndexPagesList(BasicPagesList dbPagesList) {
		// All three trees are marked under the same owner name.
		final String ownerName = getOwnerName();
		getKeyNodeMap().markIndexBasePagesList(dbPagesList, ownerName);
		getDocumentTimeMap().markIndexBasePagesList(dbPagesList, ownerName);
		getDocumentKeyMap().markIndexBasePagesList(dbPagesList, ownerName);
	}

	@Override
	boolean checkIndexPagesOwner(ReportPrinter pw) {
		final String ownerName = getOwnerName();
		// Every tree is checked even after a failure, so all problems get reported.
		boolean result = true;
		if (!(getKeyNodeMap().checkIndexBasePagesOwner(pw, ownerName)))
			result = false;
		if (!(getDocumentTimeMap().checkIndexBasePagesOwner(pw, ownerName)))
			result = false;
		if (!(getDocumentKeyMap().checkIndexBasePagesOwner(pw, ownerName)))
			result = false;
		return result;
	}

	private String getOwnerName() {
		return "index name='" + getName() + "'";
	}

	static class DocumentString {
		DomDocument document;

		String string;
	}

	/**
	 * keyNodeMap stands for the whole index in locking, segment, authority, creation and
	 * modification dates, and owner.
	 */
	@Override
	public void lock(final int mode) {
		getKeyNodeMap().lockOwner(mode);
	}

	@Override
	public long getLockingContextId() {
		return getKeyNodeMap().getLockingContextId();
	}

	@Override
	public MinetraSegmentIf getSegment() {
		return getKeyNodeMap().getSegment();
	}

	@Override
	public MinetraAuthorityIf getAuthority() {
		return getKeyNodeMap();
	}

	@Override
	public Date getCreated() {
		return getKeyNodeMap().getCreated();
	}

	@Override
	public Date getLastModified() {
		return getKeyNodeMap().getLastModified();
	}

	@Override
	public MinetraUserIf getOwner() {
		return getKeyNodeMap().getOwner();
	}

	/**
	 * Counts are not kept for this index, so -1 is returned, and updateStatistics does nothing.
	 */
	@Override
	long getNumberOfKeys() {
		return -1;
	}

	@Override
	long getNumberOfNodes() {
		return -1;
	}

	@Override
	long getNumberOfIndexedNodes() {
		return -1;
	}

	@Override
	public boolean isCorrupt() {
		return false;
	}

	@Override
	public boolean isMergeable() {
		return false;
	}

	@Override
	public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
		return null;
	}

	@Override
	public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
		throw new UnsupportedOperationException();
	}

	class MinetraCCIndexDefinitionInfo implements MinetraIndexDefinitionInfo {

		/**
		 * Summing element hashes keeps hashCode consistent with equals, because equal vectors give
		 * equal sums.
		 */
		@Override
		public int hashCode() {
			List<Object> vector = getCharacteristicVector();
			int hash = 0;
			for (Object value : vector) {
				int valueHashCode = (value == null ? 0 : value.hashCode());
				hash += valueHashCode;
			}
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MinetraCCIndexDefinitionInfo))
				return false;
			List<Object> thisCharacteristicVector = getCharacteristicVector();
			List<Object> otherCharacteristicVector = ((MinetraCCIndexDefinitionInfo) o)
					.getCharacteristicVector();
			return thisCharacteristicVector.equals(otherCharacteristicVector);
		}

		/**
		 * Two definitions are equal when both the index type and the node filter class name match.
		 */
		private List<Object> getCharacteristicVector() {
			List<Object> vector = Lists.newArrayList();
			vector.add(getType()); // Index type
			vector.add(getNodeFilterClassName());
			return vector;
		}

		@Override
		public MinetraElementIf getXmlDefinition(MinetraDocumentIf doc) {//TODO not implemented
			return null;
		}

	}

}
