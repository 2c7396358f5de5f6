package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.Iterator;

/**
 * View of an index list with its element name index and a flag for indexes usable in XQuery.
 */
public interface IndexListView extends MinetraIndexListIf {
	public ElementNameIndex getElementNameIndex();

	public boolean hasXQueryUsableIndexes();

	public Iterator<? extends MinetraIndexIf> entryIterator();
}
