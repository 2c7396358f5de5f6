package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.Iterator;

/**
 * View of an index list with key info and duplicate flag.
 */
public interface IndexListView extends MinetraIndexListIf {
	public ElementNameIndex getKeyInfo();

	public boolean hasDuplicates();

	public Iterator<? extends MinetraIndexIf> entryIterator();
}
