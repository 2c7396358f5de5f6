package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;

/**
 * A change to be applied to nodes, optionally tied to an MinetraIndexInConstruction.
 * */
abstract class IndexChange {

	private final MinetraIndex.ChangeType changeType;
	private final MinetraIndexInConstruction construction;

	protected final MinetraIndex.ChangeType getChangeType() {
		return changeType;
	}

	/**
	 * Change not tied to an index in construction; hasConstruction returns false.
	 */
	IndexChange(final MinetraIndex.ChangeType add) {
		this(add, null);
	}

	IndexChange(final MinetraIndex.ChangeType add, final MinetraIndexInConstruction construction) {
		this.changeType = add;
		this.construction = construction;
	}

	/**
	 * Applies this change to the given node.
	 */
	abstract void visit(final DomBasicLibraryChild domNode);

	/**
	 * MinetraIndexInConstruction used in this change, or null.
	 */
	MinetraIndexInConstruction getConstructionIndex() {
		return construction;
	}

	/**
	 * True only when a construction index was passed to the constructor.
	 */
	boolean hasConstruction() {
		return construction != null;
	}

}
