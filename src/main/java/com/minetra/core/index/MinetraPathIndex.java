/*
 * Contract for named path indexes that belong to a multi-path index: they expose their path spec,
 * removal and add-or-remove of postings, and their owner and session. getPathIndexSpec is provided
 * as a default built with the plain PISpec factory, so implementers supply only
 * getPathIndexSpecWithFactory.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.kernel.Session;

public interface MinetraPathIndex extends IndexWithName, MinetraMultiPathIndexIf {

	boolean canRemoveByValue();

	<T extends PISpecBase<T>> T getPathIndexSpecWithFactory(PISpecFactory<T> factory);

	/**
	 * The path spec of this index, built of plain PISpec nodes.
	 */
	default PISpec getPathIndexSpec() {
		return getPathIndexSpecWithFactory(PISpec.FACTORY);
	}

	void remove(CompositePostingInternal tree, long v);

	void addIndex(MinetraIndexBase internalIndex);

	boolean isMergeable();

	MinetraIndexDefinitionInfo getIndexDefinitionInfo();

	long getOwnerId();

	void addOrRemove(CompositePostingInternal tree, long oid, int len, MinetraIndex.ChangeType change);

	Session getSession();

}
