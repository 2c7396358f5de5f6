package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.Iterator;

/**
 * View of an index list with key info and a flag for indexes usable in XQuery.
 */
public interface IndexListView extends MinetraIndexListIf {
	public ElementNameIndex getKeyInfo();

	public boolean hasXQueryUsableIndexes();

	public Iterator<? extends MinetraIndexIf> entryIterator();
}
