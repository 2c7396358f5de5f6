/*
 * Implements a persistent index by delegating every operation to a kernel concurrent index handle,
 * which it fetches from the session by the current root page on each call. Adds and removes pack
 * key, value, position and text length into one search key. Range scans wrap the handle's iterator
 * so that keys come back unpacked. Rebuild and replacement release the old pages before switching
 * the root page. Deletion releases the pages, then the key type list nodes, then this object. A
 * nested creator streams sorted keys from a merge heap into the tree.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.ConcurrentIndexRef;
import com.minetra.kernel.ConcurrentIndexRefKeyIterator;
import com.minetra.kernel.AbstractDataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Set;

public final class ConcurrentIndex extends ConcurrentIndexStore
{
	ConcurrentIndex(Page page, int slot)
	{
		super(page, slot);
	}

	static ConcurrentIndex createConcurrentIndex(DomLibraryChild owner, SegmentBase segment, int keytype, boolean withPositions, boolean submap, int options)
	{
		Session session = owner.getSession();
		// The value size is 8, plus 2 with positions, plus 1 for a submap, so both flags give 11;
		// the same size is stored with the new root and reused on rebuild.
		int valueSize = 8;
		if (withPositions) valueSize += 2;
		if (submap) valueSize += 1;
		long rootpage = session.createConcurrentIndex(segment, valueSize, options, true);
		return createConcurrentIndex(owner, 1, rootpage, keytype, valueSize);
	}

	KeyTypeListNode createKeyTypeListNode(int keytype)
	{
		return ConcurrentKeyTypeListNode.createConcurrentKeyTypeListNode(getOwnerObject(), keytype);
	}

	void setKeyTypeListHeadBase(KeyTypeListNode node)
	{
		this.setKeyTypeListHead((ConcurrentKeyTypeListNode) node);
	}

	int getMaxLength(int pagesize)
	{
		return getKeyMaxLengthForConcurrentIndex(pagesize);
	}

	public static int getKeyMaxLengthForConcurrentIndex(int pagesize)
	{
		// Reserves 128 bytes of the page and halves the rest, so an 8192-byte page allows keys of
		// 4032 bytes.
		return (pagesize - 128) / 2;
	}

	private ConcurrentIndexRef getConcurrentIndex()
	{
		return getConcurrentIndex(true);
	}

	/**
	 * The handle is looked up on every call from getRootpage(), so it always follows the latest
	 * setRootpage; the segment scan below passes false for lockData.
	 */
	private ConcurrentIndexRef getConcurrentIndex(boolean lockData)
	{
		return getSession().getConcurrentIndex(getRootpage(), lockData);
	}

	public void add(Object key, long value, int textLength, int position, boolean indexingRequired)
	{
		byte[] searchKey = createSearchKey(key, value, position, textLength, getValuesize(), true);
		getConcurrentIndex().add(searchKey);
	}

	public void addIndex(MinetraIndexBase indexToAdd)
	{
		// The asserts only run with assertions enabled; without them a wrong index type fails at
		// the casts with ClassCastException.
		assert (indexToAdd instanceof MinetraIndex);
		assert ((MinetraIndex) indexToAdd).getIndexImpl() instanceof ConcurrentIndex;
		ConcurrentIndex ci = (ConcurrentIndex)((MinetraIndex) indexToAdd).getIndexImpl();

		long toAddRootPage = ci.getRootpage();
		getConcurrentIndex().addIndex(toAddRootPage);
	}

	public void remove(Object key, long value, int textLength, int position)
	{
		byte[] searchKey = createSearchKey(key, value, position, textLength, getValuesize(), false);
		getConcurrentIndex().remove(searchKey);
	}

	long countNumberOfKeys()
	{
		return getConcurrentIndex().countNumberOfKeys();
	}

	IndexKeyIterator getKeysInRange(Object start, Object end, boolean startAtPrefix, boolean endAfterPrefix, boolean startAtKeyExclusive, boolean endAfterKeyExclusive, boolean desc)
	{
		byte[] startKey = packKey(start);
		// Reference equality is used, so the same object given as both bounds is packed once,
		// while two equal but distinct objects are packed separately.
		byte[] endKey = (end == start) ? startKey : packKey(end);
		ConcurrentIndexRefKeyIterator iterator =
			getConcurrentIndex().getKeysInRange(startKey, endKey, startAtPrefix, endAfterPrefix, startAtKeyExclusive, endAfterKeyExclusive, desc);
		return new ConcurrentIndexKeyIterator(iterator);
	}

	OidIterator lookup(Object key, int withPositions)
	{
		// A null key gives a null iterator rather than an empty one, so callers must check for
		// null.
		if (key == null) return null;
		byte[] searchKey = packKey(key);
		return getConcurrentIndex().lookup(searchKey, withPositions);
	}

	OidWithScoreIterator fullTextSearch(FullTextQuery query, List<?> masterKey, int ftiIndex, Predicate<Object> filter, List<List<PathStep>> indexPaths, int resultsWindowSize)
	{
		List<Integer> keyTypeList = getKeyTypeList();
		return getConcurrentIndex().fullTextSearch(keyTypeList, query, masterKey, ftiIndex, filter, getNumberOfIndexedNodes());
	}

	long waitForFirstNode(int lockType, long timeout)
	{
		return getConcurrentIndex().waitForFirstNode(lockType, timeout);
	}

	IndexCreator getCreator(IndexCreatorCache cache, boolean hasuniqueconstraint, boolean nologging)
	{
		return new ConcurrentIndexCreator(cache);
	}

	void prepareForRebuild(int options)
	{
		// The owner is locked before the old pages are released; the release must come before
		// setRootpage, because afterwards getConcurrentIndex would resolve to the new root.
		getOwnerObject().lock(1);
		getConcurrentIndex().releaseAllPages();
		Session session = getSession();
		SegmentBase segment = getSegmentRef();
		int valuesize = getValuesize();
		long rootpage = session.createConcurrentIndex(segment, valuesize, options, true);
		setRootpage(rootpage);
	}

	void deleteAndReplace(long rootpage)
	{
		// Releases the pages of the current root before the switch, for the same reason as in
		// prepareForRebuild.
		getConcurrentIndex().releaseAllPages();
		setRootpage(rootpage);
	}

	void updateStatistics()
	{
		long[] statistics = getConcurrentIndex().getStatistics();
		// The handle returns statistics in the order keys, nodes, indexed nodes.
		setNumberOfKeys(statistics[0]);
		setNumberOfNodes(statistics[1]);
		setNumberOfIndexedNodes(statistics[2]);
	}
	long getStoragePages()
	{
		return getConcurrentIndex().getStoragePages();
	}

	void deleteIndexBase(MinetraIndexBase minetraIdx)
	{
		getConcurrentIndex().releaseAllPages();
		for (ConcurrentKeyTypeListNode keyTypeListNode = getKeyTypeListHead(), next; keyTypeListNode != null; keyTypeListNode = next)
		{
			// The successor is read before the node is deleted, so the walk can still advance.
			next = keyTypeListNode.getNext();
			keyTypeListNode.deletePersistentObject();
		}
		// This object goes last, because the list head was read from it.
		deletePersistentObject();
	}

	void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName)
	{
		getConcurrentIndex().markAllPages(dbPagesList, ownerName, getSession());
	}

	boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName)
	{
		return getConcurrentIndex().checkPagesOwner(pw, ownerName);
	}

	public MinetraAuthorityIf getAuthority()
	{
		return getOwnerObject();
	}

	public Date getCreated()
	{
		return getOwnerObject().getCreated();
	}

	public Date getLastModified()
	{
		return getOwnerObject().getLastModified();
	}

	public MinetraUserIf getOwner()
	{
		return getOwnerObject().getOwner();
	}

	long getNextId()
	{
		return getConcurrentIndex().getNextId();
	}

	long peekNextId()
	{
		return getConcurrentIndex().peekNextId();
	}

	void pokeNextId(long id)
	{
		getConcurrentIndex().pokeNextId(id);
	}

	long getLockingContextId()
	{
		// Always 0 for this index kind.
		return 0L;
	}

	// dummy
	void decrementNumberOfIndexedNodes()
	{
	}

	// dummy
	void incrementNumberOfIndexedNodes()
	{
	}

	public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int recno, boolean indextrigger, boolean basicCheck)
	{
		return getConcurrentIndex().checkIndexConsistencyWithNodeIds(acceptedNodeTypes, pw, indexName, recno, indextrigger, true);
	}

	void corruptLeafPageNextLink(boolean swap)
	{
		getConcurrentIndex().corruptLeafPageNextLink(swap);
	}

	void corruptPositionsInfo()
	{
		// Always throws, with code 2.
		throw new MinetraException(2, "corruption of positions info for concurrent indexes does not supported");
	}

	List<Pair<Long, Object>> getReferencesToSegment(SegmentBase segment)
	{
		List<Pair<Long, Object>> result = Lists.newArrayList();

		Set<Integer> segmentFileids = getSegmentFileIds(segment);

		// Null bounds with all flags false scan every key, using a handle fetched with lockData
		// false; each value whose node id lies in a file of the segment yields a (value, key)
		// pair.
		ConcurrentIndexRefKeyIterator keys = getConcurrentIndex(false).getKeysInRange(null, null, false, false, false, false, false);
		while (keys.hasNext())
		{
			byte[] keyData = keys.next();
			Object key = unpackKey(keyData, 0, keyData.length);

			MinetraLibraryIndex.OidWithTypeIterator values = new MinetraLibraryIndex.OidWithTypeIterator(keys.getValues());
			while (values.hasNextValue())
			{
				long id = values.nextValue();
				if (isNodeidInSegment(segmentFileids, id))
				{
					long value = values.getIndexValue();
					Pair<Long, Object> pair = new Pair<Long, Object>(value, key);
					result.add(pair);
				}
			}
		}
		return result;
	}

	private Set<Integer> getSegmentFileIds(SegmentBase segment)
	{
		Set<Integer> fileids = Sets.newHashSet();
		for (AbstractDataFile fileRef : segment.getFiles())
		{
			// Each data file contributes the file number of its data file page, and duplicates
			// collapse in the set.
			long pageid = fileRef.getDatafilePage();
			int fileid = Server.getFileNumber(pageid);
			fileids.add(fileid);
		}
		return fileids;
	}

	private boolean isNodeidInSegment(Set<Integer> segmentFileids, long nodeid)
	{
		// A node id maps to its page id and then to a file number, which is tested against the
		// segment's file numbers.
		long pageid = StoredObject.getPageidFromPS(nodeid);
		int fileid = Server.getFileNumber(pageid);

		if (segmentFileids.contains(fileid)) return true;
		return false;
	}

	/**
	 * Iterator over the keys of the concurrent index.
	 */
	private final class ConcurrentIndexKeyIterator implements IndexKeyIterator
	{
		private final ConcurrentIndexRefKeyIterator iterator;

		ConcurrentIndexKeyIterator(ConcurrentIndexRefKeyIterator iterator)
		{
			this.iterator = iterator;
		}

		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		public Object next()
		{
			byte[] next = iterator.next();
			// Keys arrive packed and are unpacked over their whole length.
			return unpackKey(next, 0, next.length);
		}

		public OidIterator getValues()
		{
			return iterator.getValues();
		}
	}

	private final class ConcurrentIndexCreator extends SortedIndexCreator
	{
		private final int valueSize;

		private ConcurrentIndexCreator(IndexCreatorCache cache)
		{
			super(cache, ConcurrentIndex.this);
			// The value size is captured once, when the creator is built, and used for every key
			// it creates.
			valueSize = getValuesize();
		}

		byte[] createSearchKey(Object key, long value, int position, int submap)
		{
			return getIndex().createSearchKey(key, value, position, submap, valueSize, true);
		}

		long getTemporaryPageOwner()
		{
			return getOwnerId();
		}

		void doMergeIntoTree(byte[][] dataheap, int[] offsetheap)
		{
			// Precondition: dataheap[0] is non-null on entry, because the do-while reads it before
			// any test. Each entry is a 2-byte unsigned length followed by the key, so a length of
			// 5 at offset 10 copies bytes 12 to 16. next(..., 0) advances the heap, and the loop
			// ends when slot 0 becomes null.
			ConcurrentIndexRef index = getConcurrentIndex();
			do
			{
				int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
				byte[] key = new byte[len];
				System.arraycopy(dataheap[0], offsetheap[0] + 2, key, 0, len);
				index.add(key);
				next(dataheap, offsetheap, 0);
			}
			while (dataheap[0] != null);
		}
	}
}
