/*
 * Stands in for a multi-path index while it is being built, so writers still have somewhere to
 * send changes. The constructor takes the wrapped MinetraMultiPathIndex from the
 * MinetraIndexInConstruction and caches its Session, and both stay fixed for the object's life.
 * Each addOrRemove call reduces a change to one value and one ConstructionChange and passes them
 * to updateToBackLog; an addition is first resolved to its owning document. Index specs are
 * forwarded to the wrapped index and the name and session are answered locally, while the task and
 * warmup calls fail with MinetraException 9120.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Session;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

/**
 * Write-side view of an index still under construction: additions and removals become backlog
 * entries on the MinetraIndexInConstruction instead of index entries. Apart from the calls it
 * forwards or answers itself, every method throws.
 */
public class InConstructionMultiPathModifier implements MinetraPathIndex
{
	/**
	 * The different changes to be applied to index_in_construction
	 */
	public enum ConstructionChange
	{
		/**
		 * Each constant carries a fixed integer code that intValue reads and valueOf maps back, so
		 * ADD_DOC_TO_INDEX has code 3 and valueOf(3) returns it. The codes and that switch must
		 * stay in step.
		 */
		ADD_DOC_TO_INDEX(3),
		REMOVE_DOC_TO_INDEX(2),
		REMOVE_FROM_INDEX(1);

		/**
		 * Integer code of the change, set once by the constructor.
		 */
		private final int i;

		ConstructionChange(int i)
		{
			this.i = i;
		}

        public int intValue()
        {
            return i;
        }

		/**
		 * Inverse of intValue(); any code outside 1 to 3 throws MinetraException with code 2.
		 */
		public static ConstructionChange valueOf(int i)
		{
			// This switch is the only inverse of the codes above, so a new constant needs a new
			// case here.
			switch(i)
			{
				case 1: return REMOVE_FROM_INDEX;
				case 2: return REMOVE_DOC_TO_INDEX;
				case 3: return ADD_DOC_TO_INDEX;
				default:
					throw new MinetraException(2, "Unsupported change type value: "+i);
			}
		}
	}

	/**
	 * Receives every backlog entry that addOrRemove writes.
	 */
	private final MinetraIndexInConstruction iic;
	private final MinetraMultiPathIndex index;
	private final Session session;

	/**
	 * The cast throws ClassCastException if getIndexImpl returns anything other than a
	 * MinetraMultiPathIndex. The session is read once here and used by every later addOrRemove.
	 */
	public InConstructionMultiPathModifier(MinetraIndexInConstruction iic)
	{
		this.iic = iic;
		this.index = (MinetraMultiPathIndex) iic.getIndexImpl();
		this.session = index.getSession();
	}

	@Override
	public void addOrRemove(CompositePostingInternal keys, long value, int textLength, MinetraIndex.ChangeType c)
	{
		// additions are logged by the owning document, removals by the given value
		long insertedValue;
		// For ADD, value is resolved to a DomNode in the cached session and replaced by its owner
		// document's page-and-slot. Two additions for nodes of the same document therefore give
		// two backlog entries with the same value.
		if (c == MinetraIndex.ChangeType.ADD) {
			DomNode node = DomNode.createNodeByCPS(session,value);
			DomDocument doc = node.getOwnerDocument();
			insertedValue = doc.getPageAndSlot();
		} else
			insertedValue = value;

		// Any ChangeType other than ADD or REMOVE throws MinetraException code 2 here, before
		// updateToBackLog is reached, so nothing is logged for it.
		ConstructionChange cc = this.getModifierConstructionChange(c);
		iic.updateToBackLog(insertedValue, cc);

	}

	/**
	 * ADD maps to ADD_DOC_TO_INDEX (code 3) and REMOVE maps to REMOVE_FROM_INDEX (code 1).
	 */
	private ConstructionChange getModifierConstructionChange(MinetraIndex.ChangeType c)
	{
		switch (c) {
			case ADD: return ConstructionChange.ADD_DOC_TO_INDEX;
			case REMOVE: return ConstructionChange.REMOVE_FROM_INDEX;
			default: throw new MinetraException(2, "should never be reached");
		}
	}

	/**
	 * True matches addOrRemove, which logs a removal under the value it was given without
	 * resolving it to a node.
	 */
	@Override
	public boolean canRemoveByValue()
	{
		return true;
	}

	@Override
	public boolean isMergeable()
	{
		return false;
	}

	@Override
	public int getType()
	{
		return 11;
	}

	/**
	 * Forwarded to the wrapped index, so the spec describes the index being built rather than this
	 * modifier.
	 */
	@Override
	public <T extends PISpecBase<T>> T getPathIndexSpecWithFactory(PISpecFactory<T> factory)
	{
		return index.getPathIndexSpecWithFactory(factory);
	}


	@Override
	public Session getSession()
	{
		return session;
	}

	/**
	 * Prefixes the wrapped name, so an index named "orders" reports "modifier of: orders".
	 */
	@Override
	public String getName()
	{
		return "modifier of: "+index.getName();
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeys()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeysFrom(Object key)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeysDescending()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraNodeIteratorIf getNodesByKey(Object key)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraNodeIf getNodeByKey(Object key)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public int getOptions()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public boolean isKeySorted()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getElementURI()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getElementName()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getAttributeURI()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getAttributeName()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String[] getSelectedElementIndexNames()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getMetadataKeyName()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getAnalyzerClassName()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getPathIndexPath() {
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public void rebuildIndex()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public void updateStatistics()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public long getStoragePages()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public boolean isCorrupt()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraAuthorityIf getAuthority()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public Date getCreated()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public String getDescription()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public Date getLastModified()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraUserIf getOwner()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public void setDescription(String description)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public void setName(String name)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public void lock(int mode)
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public long getLockingContextId()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public MinetraSegmentIf getSegment()
	{
		throw new UnsupportedOperationException("unimplemented");
	}

	/**
	 * Removal with a posting is not served here. Removals reach the backlog only through
	 * addOrRemove with REMOVE.
	 */
	@Override
	public void remove(CompositePostingInternal posting, long indexValue)
	{
		throw new UnsupportedOperationException("unimplemented");
	}
	@Override
	public void addIndex(MinetraIndexBase indexBase) {
		throw new UnsupportedOperationException("unimplemented");
	}
	@Override
	public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public long getOwnerId() {
		throw new UnsupportedOperationException("unimplemented");
	}

	@Override
	public void warmup(Collection<String> extensions, PrintWriter pw) {
		// These calls throw MinetraException 9120 instead of UnsupportedOperationException, giving
		// callers a specific error for indexes in construction.
		throw new MinetraException(9120, "warmup utility is not supported for index in construction");
	}

	@Override
	public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) {
		throw new MinetraException(9120, "Operation not supported for indexes in construction");
	}

	/**
	 * Starting and stopping tasks both fail with the same code 9120, so no task runs through this
	 * view.
	 */
	@Override
	public MinetraMultiPathIndexIf.TaskOpCode triggerTask(MinetraMultiPathIndexIf.TaskType type) {
		throw new MinetraException(9120, "Cannot start tasks for indexes in construction");
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Cannot stop tasks for indexes in construction");
    }

}
