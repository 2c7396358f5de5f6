/*
 * Keeps the indexes that are still being built as a persistent linked list whose head node is
 * stored on the owning library, and moves finished ones into the library's live index list. Each
 * add method normalizes and checks its arguments and checks the name against both the live list
 * and this list. It then rejects the 0x80 option and, inside one owner critical section, creates
 * the index, wraps it in an in-construction shell and links a new list node. The move methods
 * check the shell's backlog of nodes to index before and after taking the owner lock, and only
 * then hand the index to the live list and drop the shell.
 */
package com.minetra.core.index;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

/**
 * Linking comes from PersistentList, and the getListHead and setListHead overrides point it at the
 * head stored on the owner. So this object keeps no list state of its own, and two instances over
 * the same library see the same list.
 */
public class MinetraIndexInConstructionList extends PersistentList<MinetraIndexInConstruction> implements MinetraIndexInConstructionListIf {
	/**
	 * The library that stores the list head and supplies the critical section and the lock used
	 * below.
	 */
	private final DomLibrary owner;

	public MinetraIndexInConstructionList(DomLibrary context) {
		owner = context;
	}
	
	@Override
	public MinetraIndexInConstructionIf getIndex(String name) {
		// Linear walk from the head; names are compared with equals, so matching is
		// case-sensitive, the first match wins and a null name finds nothing.
		for (IndexInConstructionListNode head=owner.getIndexInConstructionListHead(); head!=null; head=head.getNext()) {
			MinetraIndexInConstruction index = head.getIndex();
			String indexName = index.getName();
			if(indexName.equals(name)) {
				return index;
			}				
		}
		return null;
	}	

	@Override
	public void removeIndex(MinetraIndexInConstructionIf o) {
		// The cast requires an instance of this package's class; any other implementation of the
		// interface throws ClassCastException here.
		MinetraIndexInConstruction obj = (MinetraIndexInConstruction) o;
		// The shell's storage is deleted only when removeListItem reports that the list held it,
		// so a failed unlink deletes nothing.
		if (removeListItem(obj)) {
			obj.deleteInConstruction();
		}
	}

	public void deleteList() {
		// The next node is read before the current node is deleted, so the walk never depends on a
		// node after its deletion; each node is deleted before its shell.
		for (IndexInConstructionListNode head=owner.getIndexInConstructionListHead(); head!=null;) {
			IndexInConstructionListNode next = head.getNext();
			MinetraIndexInConstruction index = head.getIndex();
			head.deletePersistentObject();
			index.deleteInConstruction();
			head=next;
		}		
	}

	@Override
	public MinetraIndexInConstructionIf addMultiPathIndex(String name, String path, MinetraMultiPathIndexConfigurationIf configuration) {
		// The name checks run before the critical section, so a null, empty or duplicate name
		// fails without creating anything.
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		// The assert only runs when assertions are enabled; otherwise a configuration of another
		// type fails at the cast below.
		assert(configuration==null || configuration instanceof MinetraExternalIndexConfigurationIf);
		// The index, its shell and the list node are created together between the begin and end of
		// the owner's critical section.
		owner.beginCriticalSection();
		MinetraMultiPathIndex index = MinetraMultiPathIndex.createIndex(owner,name, path, (MinetraExternalIndexConfigurationIf)configuration);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;		
	}

	private void addIndex(MinetraIndexInConstruction indexShell) {
		// Each shell gets its own new persistent node, which is then linked by the inherited
		// addListItem.
		IndexInConstructionListNode node = IndexInConstructionListNode.createIndexInConstructionListNode(owner);
		node.setIndex(indexShell);
		addListItem(node);
	}
	
	@Override
	protected ListNode<MinetraIndexInConstruction> getListHead() {
		return owner.getIndexInConstructionListHead();
	}
	
	@Override
	protected void setListHead(ListNode<MinetraIndexInConstruction> node) {
		// The cast holds because the nodes this class links are all created in addIndex as
		// IndexInConstructionListNode.
		owner.setIndexInConstructionListHead( (IndexInConstructionListNode) node);
	}

	@Override
	protected void removeListObject(MinetraIndexInConstruction o) {
		// Removal requested by the inherited list code goes through removeIndex, so the shell is
		// deleted on that path too.
		removeIndex(o);
	}

	@Override
	public boolean moveToIndexList(MinetraIndexInConstructionIf indexInConstruction) {
		MinetraIndexInConstruction index = (MinetraIndexInConstruction)indexInConstruction;
		
		// Cheap check without the lock: any node still waiting to be indexed means the index is
		// unfinished, and false tells the caller to try again later.
		if(index.countNodesToIndex() != 0)
			return false;
		owner.lock(1);
		// check again now that the lock is held
		if(index.countNodesToIndex() != 0)
			return false;

		// Besides an empty backlog, the shell must report no remaining changes; otherwise the move
		// is refused with false.
		if(!index.hasNoRemainingChanges()) 
			return false;
		// The handover runs in one critical section. clearIndex runs before removeIndex deletes
		// the shell, so by then the shell no longer refers to the index now in the live list.
		owner.beginCriticalSection();
		MinetraIndex impl = index.getIndex();	
		MinetraIndexList list = owner.getIndexList();
	    list.addIndex(impl);
		index.clearIndex();
		removeIndex(index);	//should remove index and remove it from underlying datastructure
		owner.endCriticalSection();
	    return true;
	}

	@Override
	public boolean moveToIndexList(MinetraIndexInConstructionIf indexInConstruction, final int threshold) {
		// Only negative thresholds throw; zero is accepted.
		if (threshold < 0) {
			throw new IllegalArgumentException("Threshold must be a positive number.");
		}
		MinetraIndexInConstruction index = (MinetraIndexInConstruction)indexInConstruction;
		// A backlog above the threshold is too large for this call, so false is returned before
		// locking. Example: with threshold 100, 250 waiting nodes return false, while 40 waiting
		// nodes go on.
		if (index.countNodesToIndex() > threshold)
			return false;
		owner.lock(1);
		// check again now that the lock is held
		if (index.countNodesToIndex() > threshold)
			return false;
		// Processes pending nodes with the threshold as the bound, then delegates; the plain move
		// repeats its zero-backlog and no-changes checks and returns false if anything is left.
		index.indexNext(threshold);
		// The rest of the backlog must be gone now; the move itself checks that again.
		return moveToIndexList(indexInConstruction);
	}

	@Override
	public MinetraIndexInConstructionIf addPathValueIndex(String name, String path, int flags) {
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		// The option check comes after the name check and before the critical section, so an
		// unsupported option creates nothing.
		rejectVersionInfo(flags);
		owner.beginCriticalSection();
		PathValueIndex index = PathValueIndex.create(owner, name, flags, path, null);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	@Override
	public MinetraIndexInConstructionIf addValueIndex(String name, String ns, String elem, String atns, String atnm) {
		// Delegates with options 0.
		return addValueIndex(name, ns, elem, atns, atnm, 0);
	}

	@Override
	public MinetraIndexInConstructionIf addValueIndex(String name, String elemNS, String elemName, String attrNS, String attrName, int flags) {
		// Each name part goes through IndexAdder.emptyToNull first, so checkNames and
		// ValueIndex.create both work on the normalized values.
		elemName = IndexAdder.emptyToNull(elemName);
		elemNS = IndexAdder.emptyToNull(elemNS);
		attrName = IndexAdder.emptyToNull(attrName);
		attrNS = IndexAdder.emptyToNull(attrNS);
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		rejectVersionInfo(flags);
		IndexAdder.checkNames(elemNS, elemName, attrNS, attrName);
		owner.beginCriticalSection();
		ValueIndex index = ValueIndex.create(owner, name, flags, elemNS, elemName, attrNS, attrName);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	@Override
	public MinetraIndexInConstructionIf addFullTextIndex(String name, String elemNS, String elemName, String attrNS, String attrName, String analyzerClass, int flags) {
		elemName = IndexAdder.emptyToNull(elemName);
		elemNS = IndexAdder.emptyToNull(elemNS);
		attrName = IndexAdder.emptyToNull(attrName);
		attrNS = IndexAdder.emptyToNull(attrNS);
		// The analyzer class name is normalized the same way as the name parts.
		analyzerClass = IndexAdder.emptyToNull(analyzerClass);
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		rejectVersionInfo(flags);
		IndexAdder.checkNames(elemNS, elemName, attrNS, attrName);
		owner.beginCriticalSection();
		FullTextIndex index = FullTextIndex.create(owner, name, flags, elemNS, elemName, attrNS, attrName, analyzerClass, null);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	@Override
	public MinetraIndexInConstructionIf addIdAttributeIndex(String name) {
		// Delegates with options 0.
		return addIdAttributeIndex(name, 0);
	}

	@Override
	public MinetraIndexInConstructionIf addIdAttributeIndex(String name, int flags) {
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		rejectVersionInfo(flags);
		// At most one index of type 3 may be under construction.
		assertNoIndexOfType(3);
		owner.beginCriticalSection();
		IdAttributeIndex index = IdAttributeIndex.createIdAttributeIndex(owner, name, flags);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	@Override
	public MinetraIndexInConstructionIf addElementNameIndex(String name) {
		return addElementNameIndex(name, 0);
	}

	@Override
	public MinetraIndexInConstructionIf addElementNameIndex(String name, int flags) {
		return addElementNameIndex(name, null, flags);
	}

	@Override
	public MinetraIndexInConstructionIf addElementNameIndex(String name, String[] elementNames) {
		return addElementNameIndex(name, elementNames, 0);
	}

	@Override
	public MinetraIndexInConstructionIf addElementNameIndex(String name, String[] elementNames, int flags) {
		// A non-null but empty array is rejected; null selects a plain element name index.
		if (elementNames != null && elementNames.length == 0) {
			throw new MinetraException(MinetraException.ELEMENT_NAMES_ERROR);
		}
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		rejectVersionInfo(flags);
		// Types 5 and 6 exclude each other.
		assertNoIndexOfType(5);
		assertNoIndexOfType(6);
		owner.beginCriticalSection();
		MinetraIndex index;
		// Null builds an ElementNameIndex; a non-empty array builds a SelectedElementNameIndex
		// from the given names.
		if (elementNames == null) {
			index = ElementNameIndex.create(owner, name, flags);
		} else {
			index = SelectedElementNameIndex.create(owner, name, elementNames, flags);
		}
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	@Override
	public MinetraIndexInConstructionIf addMetadataValueIndex(String name, String key, int flags) {
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		rejectVersionInfo(flags);
		owner.beginCriticalSection();
		// The key is passed as given; unlike the analyzer class in the full-text variant, it is
		// not normalized.
		MetadataValueIndex index = MetadataValueIndex.create(owner, name, flags, key);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	@Override
	public MinetraIndexInConstructionIf addMetadataFullTextIndex(String name, String key, String analyzerClass, int flags) {
		analyzerClass = IndexAdder.emptyToNull(analyzerClass);
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		rejectVersionInfo(flags);
		owner.beginCriticalSection();
		MetadataFullTextIndex index = MetadataFullTextIndex.create(owner, name, flags, key, analyzerClass, null);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createForIndex(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;
	}

	/**
	 * Asserts that this list does not yet hold an index of this type.
	 */
	private void assertNoIndexOfType(int type) {
		// Compares the type of the wrapped index, not of the shell, across every node; the first
		// match throws, and finding none returns normally.
		for (IndexInConstructionListNode head=owner.getIndexInConstructionListHead(); head!=null; head=head.getNext()) {
			MinetraIndexInConstruction index = head.getIndex();
			if (index.getIndex().getType() == type) {
				throw new MinetraException(MinetraException.INDEX_ALREADY_EXISTS, "Index of this type already exists in the "
						+ "MinetraIndexInConstructionListIf: " + index.toString());
			}
		}
	}

	/**
	 * Rejects the version info option (0x80), which indexes in construction do not support.
	 */
	private void rejectVersionInfo(int flags) {
		// The mask result is compared with 128, the value of bit 0x80, so any flags with that bit
		// set throw whatever the other bits are. Example: 0x81 & 0x80 is 128 and throws, while
		// 0x41 & 0x80 is 0 and passes.
		if ((flags & 0x80) == 128) {
			throw new MinetraException(MinetraException.NOT_SUPPORTED, "MinetraIndexIf.VERSION_INFO is not supported by index in construction");
		}
	}
}
