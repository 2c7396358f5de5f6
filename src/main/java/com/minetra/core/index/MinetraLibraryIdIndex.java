package com.minetra.core.index;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.kernel.ConcurrentIndexRef;
import com.minetra.kernel.Page;

/**
 * <p>Index of library children by their id.</p>
 * <p> A Library Id Index is a Concurrent Index</p>
 */
public class MinetraLibraryIdIndex extends MinetraLibraryIdIndexStore {
	MinetraLibraryIdIndex(Page page, int slot) {
		super(page, slot);
	}
	
	static MinetraLibraryIdIndex createMinetraLibraryIdIndex(DomLibraryChild context, String name, int options) {
		// 0x40 is always added to the caller's options.
		MinetraLibraryIdIndex index = createMinetraLibraryIdIndex(context, 4, name, options | 0x40);
		index.init(context,null);
		return index;
	}	
	
	@Override
	int getKeyType() {
		return 2;
	}	
	
	@Override
	public Long getKeyValue(DomBasicLibraryChild node)	{
		return node.getId();
	}
	
	@Override
	public String toString() {
		return "Library id index";
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	public final DomNode waitForFirstNode(int lockType, long timeout) {
		long value = getIndexImpl().waitForFirstNode(lockType, timeout);
		// A value of 0 means no node was returned.
		if (value==0)
			return null;
		// The value carries both the id and the node type, so each is extracted separately.
		return createNodeFromValue(valueToId(value),
								   lockType, getNodeTypeFromId(value));
	}
	
	/**
	 * <p>Returns an unique lib id to be used as the key of the next node that will be inserted into the index.</p>
	 * @return The unique key to be used
	 */
	public long getNextId() {
		// Advances the id counter. peekNextId reads it without advancing.
		return getIndexImpl().getNextId();
	}
	
	/**
	 * <p>Returns an unique lib id to be used as the key of the next node that will be inserted into the index </p>
	 * <p> The id will not be updated with the call</p>
	 */
	public long peekNextId() {
		return getIndexImpl().peekNextId();
	}
	
	/**
	 * @param id nextid to set
	 */
	public void pokeNextId(long id) {
		getIndexImpl().pokeNextId(id);
	}
	
	@Override
	boolean prepareForRebuild() {
		// The rebuilt index keeps 0x40, as at creation.
		int newOptions = getOptions() | 0x40;

		// Without 0x80 on the owner, the plain rebuild is used and false is returned.
		if ((getOwnerObject().getOptions() & 0x80) == 0) { 
			super.prepareForRebuild();
			// super is called because this class's own setOptionsInternal always throws.
			super.setOptionsInternal(newOptions); // For rebuild part we can just reset the options..
			return false;
		}
		
			
		//Rebuild in this case is quite complicated since we need to replace the index without updating everything referencing it..(the nodes....)

		ConcurrentIndex index = (ConcurrentIndex) getIndexImpl();

		// The owner is locked before the replacement is built from the current keys.
		index.getOwnerObject().lock(1);

		long rootpage = getSession().createConcurrentIndex(getSegmentRef(), 8, newOptions, true);
		ConcurrentIndexRef concurrentIndexRef = getSession().getConcurrentIndex(rootpage, false);

		// copy each key with its first node into the new index
		MinetraIndexKeyIteratorIf keyIter = getKeys();
		while(keyIter.hasNext()) {
			Object k = keyIter.next();
			MinetraNodeIteratorIf nodes = keyIter.getNodes();
			// Keys with no nodes are skipped. Only the first node of each key is copied.
			if(!nodes.hasNext())
				continue;
			DomBasicLibraryChild value = (DomBasicLibraryChild) nodes.next(); // the assumption is that there is only one node per key...
			long valueID = createValueWithTypeEncoded(value);
			byte[] searchKey = index.createSearchKey(k, valueID, 0, 0, 8, true);
			concurrentIndexRef.add(searchKey);
		}

		super.setOptionsInternal(newOptions);
	
		// The new root page replaces the old one in place. true reports that this path was taken.
		index.deleteAndReplace(rootpage);
		return true;
	}
	
	@Override
	String getTypeName() {
		return "libraryidindex";
	}

	@Override
	protected void setOptionsInternal(int value) { // we can't set the options for this index..
		// Options change only through super.setOptionsInternal in prepareForRebuild.
		throw new MinetraException(2, "method should never get called!");
	}
}
