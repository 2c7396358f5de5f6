/*
 * Builds and queries a mapping from filter-chosen key strings to document nodes, kept in three
 * B-tree sub-indexes owned by this record. The parent index maps each key to node page-and-slot
 * values, the sibling index maps each indexed document to its last-modified time in milliseconds,
 * and the child index maps a (document, key) pair to the same nodes. indexDocument checks the
 * stored time, removes the document's old entries when the time differs, and then walks the
 * document with a freshly created node filter, adding every non-empty key to both the child and
 * parent indexes. removeDocument reads the child index to find each (key, node) posting to remove
 * from the parent index, then drops the document's child entries and its time entry. Lookups,
 * ranges, locking and metadata go to the parent index, while storage, deletion and page-owner
 * checks cover all three sub-indexes.
 */
package com.minetra.core.index;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.TreeWalkerImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A characteristic index indexes a document using an {@link MinetraIndexNodeFilterIf}, which decides which nodes in a document to index
 * under which keys.
 * A characteristic index thus defines a mapping from keys to arbitrary nodes in a document.
 * A characteristic index is characterized by its type and the classname of the {@link MinetraIndexNodeFilterIf} it uses.
 */
final class CharacteristicIndex extends AbstractIndexRecord implements MinetraCCIndexIf {

	CharacteristicIndex(Page page, int offset) {
		super(page, offset);
	}

	/**
	 * Allocates the record with type code 7, the name and the filter class name, then initializes
	 * it with no external configuration, which initialize asserts.
	 */
	public static CharacteristicIndex create(DomLibraryChild context, String classname, String name) {
		CharacteristicIndex index = allocate(context, 7, name, classname);
		index.initializeWithConfig(context, null);
		return index;
	}

	/**
	 * Creates a B-tree with the given key type in the segment and records this index as its owner.
	 */
	private BTreeIndex createSubIndex(SegmentBase segment, int keyType) {
		BTreeIndex index = BTreeIndex.createIndex(segment, keyType);
		index.setOwnerIndex(this);
		return index;
	}
	
	@Override
	void initialize(DomLibraryChild context, SegmentBase segment, MinetraExternalIndexConfigurationIf externalConf, boolean recovering) {
		assert externalConf == null;
		attach(context);
		// The rest of the class relies on this assignment: parent uses key type 0 for key to node,
		// sibling uses 5 for document to time, and child uses 6 for (document, key) to node.
		setParent(createSubIndex(segment, 0));
		setSibling(createSubIndex(segment, 5));
		setChild(createSubIndex(segment, 6));
	}
	
	
	@Override
	public int getOptions() {
		// These options are what needsRebuild passes to each sub-index.
		return 0;
	}
	

	@Override
	public DomNode getNode(long pageAndSlot, int lockRange) {
		// The value is a page-and-slot address, as stored in both the parent and child indexes.
		return DomNode.createNodeByCPS(getSession(), pageAndSlot, lockRange);
	}

	@Override
	public Iterator<DomNode> getNodes(long value, int lockRange) {
		// Each stored value addresses exactly one node, so the iterator yields one element.
		return Iterators.singletonIterator(getNode(value, lockRange));
	}

	@Override
	public IndexIterator createIterator(Object key1, Object key2, boolean key1GetPrefixOfKey2, boolean key2GetPrefixOfKey1, boolean key1Exclusive,
			boolean key2Exclusive, boolean reverse) {
		// Ranges run over the parent index only, so both bounds are filter key strings.
		BTreeIndex keyIndex1 = getParentIndex();
		return keyIndex1.getKeysInRange(key1, key2, key1GetPrefixOfKey2, key2GetPrefixOfKey1, key1Exclusive, key2Exclusive, reverse);
	}


	@Override
	public ValueIterator lookup(Object key, int lockingStrategy) {
		return getParentIndex().lookup(key, lockingStrategy);
	}

	@Override
	public boolean indexDocument(Document doc) {
		// A null class loader makes createNodeFilter resolve the filter class through the session.
		return indexDocument(doc, null);
	}

	/**
	 * A new filter is created on every indexDocument call. With no class loader the session
	 * resolves the name; otherwise the class is loaded and initialized through the given loader.
	 * The class needs an accessible no-argument constructor, and each failure becomes an
	 * MinetraException with its own code.
	 */
	private MinetraIndexNodeFilterIf createNodeFilter(ClassLoader cl) {
		String classname = getNodeFilterClassName();
		Class<?> filterClass;
		try {
			if (cl == null) {
				filterClass = getSession().classForName(classname);
			} else {
				// Passing true as the second argument runs the class's static initializers when it
				// is loaded.
				filterClass = Class.forName(classname, true, cl);
			}

			// A class that does not implement the filter interface fails here with a
			// ClassCastException, which the catch blocks below do not wrap.
			return (MinetraIndexNodeFilterIf) filterClass.newInstance();
		} catch (ClassNotFoundException e) {
			throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e, classname);
		} catch (InstantiationException e) {
			throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
		} catch (IllegalAccessException e) {
			throw new MinetraException(MinetraException.USER_CLASS_ILLEGAL_ACCESS, e);
		}

	}
	
	private TreeWalkerImpl createTreeWalker(final DomDocument doc, final MinetraIndexNodeFilterIf filter) {
		// The anonymous subclass offers the document node to the filter before the normal walk
		// begins.
		return new TreeWalkerImpl(doc, -1L, filter, false) {
			// Ensures the document node is offered at most once per walker.
			private boolean documentVisited;

			@Override
			public DomNode moveToNext() {
				// the document node itself is offered to the filter first
				if (!documentVisited) {
					documentVisited = true;

					// Only a result of 1 returns the document; for any other result the code falls
					// through to the normal walk and the document node is not indexed.
					if (filter.acceptNode(doc) == 1) {
						return doc;
					}
				}
				return super.moveToNext();
			}
			
			@Override
			public Node nextNode(){
				// Routes DOM-style traversal through moveToNext, so those callers also see the
				// document node first.
				return moveToNext();
			}
		};
	}

	/**
	 * Synchronized with removeDocument, so indexing and removal on one instance do not interleave.
	 */
	@Override
    public synchronized boolean indexDocument(Document doc, ClassLoader cl) {
		BTreeIndex keyIndex = getParentIndex(); // Map from key to node
		BTreeIndex timeIndex = getSiblingIndex(); // Map from document to Long (date as millis)
		BTreeIndex docKeyIndex = getChildIndex(); //Map from DocumentKey (=[document,String]) to node
		DomDocument domDocument = (DomDocument) doc;
		ValueIterator oldKeyValues = timeIndex.lookup(domDocument, 0);
		long time = domDocument.getLastModified().getTime();
		// A null or empty lookup means the document has no time entry yet, and it is indexed
		// fresh. For example, a stored time of 1000 and a document time of 1000 returns false,
		// while a stored 1000 and a document 2000 removes the old entries and reindexes.
		if (oldKeyValues != null) {
			if (oldKeyValues.hasNextValue()) {
				long oldDate = oldKeyValues.nextValue();
				if (time == oldDate) {
					// document already indexed, ignore.
					return false;
				} else {
					removeDocument(doc);
				}
			}
		}
		// The filter is created before the time entry is written, so a filter class that cannot be
		// loaded leaves the time index unchanged.
		MinetraIndexNodeFilterIf nodeFilter = createNodeFilter(cl);
		timeIndex.add(PostingSimple.fromKey(domDocument), time, 0, true, false, null);
		// One DocumentKey is reused for the whole walk; only its string changes between adds.
		DocumentKey ds = new DocumentKey();
		ds.document = domDocument;
		TreeWalkerImpl walker = createTreeWalker(domDocument, nodeFilter);
		DomNode nextNode = null;
		while ((nextNode = walker.moveToNext()) != null) {
			List<String> keys = nodeFilter.getKeys(nextNode);
			if (keys != null) {
				for (int i = 0; i < keys.size(); i++) {
					String keyString = keys.get(i);
					// Null and empty keys are skipped, so the empty string never becomes a real
					// key and can serve as the lower bound in removeDocument.
					if (keyString != null && !"".equals(keyString)) {
						ds.string = keyString;
						long pageAndSlot = nextNode.getPageAndSlot();
						// Both indexes get the same page-and-slot, so every parent posting has a
						// matching child entry, which removeDocument needs in order to find it.
						docKeyIndex.add(PostingSimple.fromKey(ds), pageAndSlot, 0, false, false, null);

						keyIndex.add(PostingSimple.fromKey(keyString), pageAndSlot, 0, false, false, null);
					}
				}
			}
		}
		// True means the document was indexed; false means it was unchanged since the last
		// indexing.
		return true;
	}

	@Override
    public synchronized void removeDocument(Document doc) {
		BTreeIndex keyIndex = getParentIndex(); // Map from key to node
		BTreeIndex timeIndex = getSiblingIndex(); // Map from document to Long (date as millis)
		BTreeIndex docKeyIndex = getChildIndex(); // Map from DocumentKey (=[document,String]) to node
		DomDocument domDocument = (DomDocument) doc;
		// lookup all keys
		DocumentKey emptystring = new DocumentKey();
		emptystring.document = domDocument;
		emptystring.string = ""; // empty string is the lowest value   
		// The range is open at the top and ascending, so iteration starts at this document's first
		// key and can run on into keys of later documents.
		IndexIterator keys = docKeyIndex.getKeysInRange(emptystring, null, false, false, false, false, false);
		while (keys.hasNext()) {
			DocumentKey ds = (DocumentKey) keys.next();
			// The loop stops at the first key of another document, which assumes that all keys of
			// one document sort together.
			if (!ds.document.equals(domDocument)) {
				// no more keys for this document
				break;
			}
			// Remove each occurrence of the keyValue pair
			ValueIterator nodes = keys.getValues();
			while (nodes.hasNextValue()) {
				// Only this node's posting under the key is removed, so other documents that share
				// the key keep their entries.
				long node = nodes.nextValue(); // node is a page-and-slot
				keyIndex.remove(PostingSimple.fromKey(ds.string), node, 0, null);
			}

		}
		// remove all pairs (DocumentKey)->(Nodes)
		docKeyIndex.removeKeyPrefix(emptystring);
		// one time remove the entry for the document from the time index
		timeIndex.removeKey(domDocument);
	}

	
	@Override
	public int getType() {
		// This value is the first element of the CharacteristicVectorKey identity vector.
		return 0;
	}

	
	@Override
	public boolean isKeySorted() {
		// Keys come from the parent B-tree, which returns them in key order.
		return true;
	}

	@Override
	boolean needsRebuild() {
		// Prepares all three sub-indexes for a rebuild with options 0, but reports that this
		// record itself needs no rebuild.
		int options = getOptions();
		getParentIndex().prepareForRebuild(options);
		getSiblingIndex().prepareForRebuild(options);
		getChildIndex().prepareForRebuild(options);
		return false;
	}

	
	@Override
	public void updateStatistics() {
	}
	
	@Override
	public long getStoragePages() {
		// Storage is the sum over the three sub-indexes, since this record keeps no entries of its
		// own.
		return getParentIndex().getStoragePages() + getSiblingIndex().getStoragePages() + getChildIndex().getStoragePages();
	}

	@Override
    void deleteIndex() {
		// The sub-indexes are deleted first, while the getters can still reach them, and this
		// record's own object is deleted last.
		getParentIndex().deleteIndexBase(this);
		getSiblingIndex().deleteIndexBase(this);
		getChildIndex().deleteIndexBase(this);
		deletePersistentObject();
	}

	
	@Override
	void markIndexPagesList(BasicPagesList pagesList) {
		// All three sub-indexes are marked with one owner label, so their pages are attributed to
		// this index by name.
		String owner = ownerName();
		getParentIndex().markIndexBasePagesList(pagesList, owner);
		getSiblingIndex().markIndexBasePagesList(pagesList, owner);
		getChildIndex().markIndexBasePagesList(pagesList, owner);
	}


	@Override
	boolean checkIndexPagesOwner(ReportPrinter pw) {
		String owner = ownerName();
		boolean ok = getParentIndex().checkIndexBasePagesOwner(pw, owner);
		// Placing ok after && keeps each check running even after an earlier one has failed.
		ok = getSiblingIndex().checkIndexBasePagesOwner(pw, owner) && ok;
		ok = getChildIndex().checkIndexBasePagesOwner(pw, owner) && ok;
		return ok;
	}

	
	private String ownerName() {
		// For example, an index named byTitle gives the label index name='byTitle'.
		return "index name='" + getName() + "'";
	}

	
	/**
	 * The child index's key: a document and one of its filter key strings, where the empty string
	 * is the lowest string for that document.
	 */
	static class DocumentKey {

		DomDocument document;

		String string;

	}

	
	@Override
	public void lock(int lockMode) {
		// Locking and the metadata getters below go to the parent index, which stands for the
		// whole characteristic index.
		getParentIndex().lockOwner(lockMode);
	}

	
	@Override
	public long getLockingContextId() {
		return getParentIndex().getLockingContextId();
	}

	
	@Override
	public MinetraSegmentIf getSegment() {
		return getParentIndex().getSegment();
	}

	
	@Override
	public MinetraAuthorityIf getAuthority() {
		return getParentIndex();
	}

	
	@Override
	public Date getCreated() {
		return getParentIndex().getCreated();
	}

	
	@Override
	public Date getLastModified() {
		return getParentIndex().getLastModified();
	}

	
	@Override
	public MinetraUserIf getOwner() {
		return getParentIndex().getOwner();
	}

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
	public boolean isEnabled() {
		return false;
	}

	@Override
	public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
		return null;
	}

	@Override
	public ElementResolver getElementResolver() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Identity comes from the enclosing index's type and filter class name, so keys of any two
	 * indexes that share both are equal.
	 */
	class CharacteristicVectorKey implements ElementResolver {

		@Override
		public int hashCode() {
			// The sum of the element hashes is consistent with equals, because equal lists have
			// equal elements; for example, type 0 adds 0 to the class name's hash.
			List<Object> vector = characteristicVector();
			int hash = 0;
			for (Object value : vector) {
				int valueHashCode = (value == null) ? 0 : value.hashCode();
				hash += valueHashCode;
			}
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CharacteristicVectorKey)) {
				return false;
			}
			List<Object> thisCharacteristicVector = characteristicVector();
			List<Object> otherCharacteristicVector = ((CharacteristicVectorKey) o).characteristicVector();
			// List.equals compares type and then class name, element by element and in order.
			return thisCharacteristicVector.equals(otherCharacteristicVector);
		}

		private List<Object> characteristicVector() {
			List<Object> vector = Lists.newArrayList();
			vector.add(CharacteristicIndex.this.getType());
			vector.add(CharacteristicIndex.this.getNodeFilterClassName());
			return vector;
		}

		@Override
		public MinetraElementIf toElement(MinetraDocumentIf doc) {
			return null;
		}
	}
}
