/*
 * Resolves stored long values, which are element page-and-slot addresses, back to DomElement nodes
 * for indexes whose values are elements. getNodes returns the element's versions within the
 * index's date restriction once versions apply, and otherwise returns the element itself once.
 * Subclasses supply the modifiers that keep the index current for normal, in-construction, cached,
 * removal and version-deletion changes.
 */
package com.minetra.core.index;

import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.dom.metadata.MetadataEntry;

import java.util.Date;
import java.util.Iterator;

/**
 * Base class for indexes whose values are element nodes, stored by page and slot.
 */
public abstract class ElementIndexBase extends MinetraIndex {

	ElementIndexBase(Page page, int offset) {
		super(page, offset);
	}

	/**
	 * Gives subclasses the value under which they store an element.
	 */
	static long pageAndSlotOf(DomNode n) {
		return n.getPageAndSlot();
	}

	@Override
	public Iterator<DomNode> getNodes(long value, final int lockRange) {
		final DomElement node = (DomElement) DomNode.createNodeByCPS(getSession(), value);
		return new Iterator() {

			private boolean nodeReturned;

			// The date restriction is captured once, when the iterator is created.
			private final ComparableRange<Date> dateRestriction = ElementIndexBase.this.getDateRestriction();

			private IterableIterator<DomNode> versions;

			@Override
			public boolean hasNext() {
				if (hasVersions()) {
					return getVersions().hasNext();
				} else {
					return !nodeReturned;
				}
			}

			private boolean hasVersions() {
				// Once versions have been fetched, the iterator stays on the version path even if
				// visibility is checked again.
				return versions != null || node.isVisible();
			}

			public DomNode nextEntry() {
				if (hasVersions()) {
					return getVersions().next();
				} else {
					// For a node that is not visible, the node is returned once and every later
					// call returns null.
					DomElement next = nodeReturned ? null : node;
					nodeReturned = true;
					return next;
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("cannot remove nodes from index this way");
			}

			// Versions are fetched on first use and cached for the rest of the iteration.
			private IterableIterator<DomNode> getVersions() {
				if (versions != null) {
					return versions;
				} else {
					versions = node.getVersionsInDateRange(dateRestriction, true);
					return versions;
				}
			}

			@Override
			public Object next() {
				return nextEntry();
			}
		};

	}

	@Override
	public DomNode getNode(long value, int lockRange) {
		DomElement node = (DomElement) DomNode.createNodeByCPS(getSession(), value);
		// The node is locked only when lockRange is non-zero.
		if (lockRange != 0) {
			node.lockOwner(lockRange);
		}
		return node;
	}

	abstract ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType change);

	abstract ElementIndexModifier createModifierInConstruction(DomNode top, MinetraIndex.ChangeType change, MetadataEntry ie,
			MinetraIndexInConstruction modifier);

	/**
	 * By default returns null; subclasses may override it.
	 */
	ElementIndexModifier createModifierWithMetadata(DomNode top, MinetraIndex.ChangeType change, MetadataEntry ie) {
		return null;
	}

	abstract ElementIndexModifier createCachedModifier(IndexCache cache);

	abstract ElementIndexModifier createRemoveModifier(DomNode top, MinetraIndex.ChangeType change);

	abstract ElementIndexModifier createPreviousVersionModifier(DomBasicLibraryChild previousVersionDoc, DeletedVersion info);

	abstract ElementIndexModifier createCurrentVersionModifier(DomBasicLibraryChild doc, DeletedVersion info);


}
