package com.minetra.core.index;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;
import com.minetra.dom.DomLibrary;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

/**
 * Persistent list of indexes still under construction. Its head node is stored on the owning
 * library rather than in this object.
 */
public class MinetraIndexInConstructionList extends PersistentList<MinetraIndexInConstruction> implements MinetraIndexInConstructionListIf {
	private final DomLibrary owner;

	public MinetraIndexInConstructionList(DomLibrary context) {
		owner = context;
	}
	
	@Override
	public MinetraIndexInConstructionIf getIndex(String name) {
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
		MinetraIndexInConstruction obj = (MinetraIndexInConstruction) o;
		if (removeListItem(obj)) {
			obj.deleteSelf();
		}
	}

	public void deleteList() {
		// The next node is read before the current node is deleted, because a deleted node can no
		// longer be followed.
		for (IndexInConstructionListNode head=owner.getIndexInConstructionListHead(); head!=null;) {
			IndexInConstructionListNode next = head.getNext();
			MinetraIndexInConstruction index = head.getIndex();
			head.deletePersistentObject();
			index.deleteSelf();
			head=next;
		}		
	}

	@Override
	public MinetraIndexInConstructionIf addMultiPathIndex(String name, String path, MinetraMultiPathIndexConfigurationIf configuration) {
		// A name must be unused in both the finished index list and this list.
		MinetraIndexList.checkName(name,owner.getIndexList(),this);
		assert(configuration==null || configuration instanceof MinetraExternalIndexConfigurationIf);
		// The index, its shell and the list node are created in one critical section, so they are
		// added together.
		owner.beginCriticalSection();
		MinetraMultiPathIndex index = MinetraMultiPathIndex.createMinetraMultiPathIndex(owner,name, path, (MinetraExternalIndexConfigurationIf)configuration);
		MinetraIndexInConstruction ic = MinetraIndexInConstruction.createMinetraIndexInConstruction(owner,index);
		addIndex(ic);
		owner.endCriticalSection();
		return ic;		
	}

	private void addIndex(MinetraIndexInConstruction indexShell) {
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
		owner.setIndexInConstructionListHead( (IndexInConstructionListNode) node);
	}

	@Override
	protected void removeListObject(MinetraIndexInConstruction o) {
		// Routed through removeIndex, so a shell the base list removes is also deleted, not just
		// unlinked.
		removeIndex(o);
	}

	@Override
	public boolean moveToIndexList(MinetraIndexInConstructionIf indexInConstruction) {
		MinetraIndexInConstruction index = (MinetraIndexInConstruction)indexInConstruction;
		
		// This first check runs without the lock, so an index with documents left returns false
		// without taking it.
		if(index.getNumberOfDocumentsToIndexExact() != 0)
			return false;
		owner.lock(1);
		// check again now that the lock is held
		if(index.getNumberOfDocumentsToIndexExact() != 0)
			return false;

		if(!index.isBackLogEmpty()) 
			return false;
		owner.beginCriticalSection();
		MinetraIndex impl = index.getIndexImpl();	
		MinetraIndexList list = owner.getIndexList();
	    list.addIndex(impl);
		// The implementation is detached first so that the shell deleted next no longer holds the
		// index now in the index list.
		index.setIndexImplToNull();
		removeIndex(index);	//should remove index and remove it from underlying datastructure
		owner.endCriticalSection();
	    return true;
	}
}
