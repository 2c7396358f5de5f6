/*
 * Base for path value indexes whose spec is rebuilt from a head node, with two ways of applying
 * postings. CachingIndexModifier routes each posting into an IndexBuilder obtained from a
 * MemoryBudgetCache, so its changes are deferred, as isImmediate returns false.
 * DirectIndexModifier applies each posting to the index at once, and can first remove an element's
 * existing posting.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.MetadataEntry;

public abstract class AbstractPathValueIndex extends AbstractElementIndex implements MultiPathIndexInternal
{
	/**
	 * Constructor that instantiates an existing index with the given page and slot.
	 */
	AbstractPathValueIndex(Page page, int slot)
	{
		super(page, slot);
	}

	abstract HeadNode getHeadNode();

	/**
	 * Build a description of this index with the given factory.
	 */
	@Override
	public final <T extends SpecBase<T>> T buildSpec(SpecFactory<T> factory)
	{
		HeadNode head = getHeadNode();
		// The spec is rebuilt from the stored head node by the given factory on every call, so
		// subclasses must supply a head node before this is used.
		return HeadNode.build(head, factory);
	}

	@Override
	public String getPathIndexPath()
	{
		return getPathIndexSpec().toString();
	}

	/**
	 * Returns the position of the full-text key among the key specs, or -1 if there is none.
	 */
	public abstract int getFtiIndex();

	static class CachingIndexModifier extends PathValueIndexModifier
	{
		private final IndexBuilder cache;
		private final AbstractPathValueIndex index2;

		CachingIndexModifier(AbstractPathValueIndex index, MemoryBudgetCache memoryCache)
		{
			// Builds without a top node or metadata entry and always adds, and addPosting asserts
			// that only ADD changes arrive.
			super(null, MinetraIndex.ChangeType.ADD, index, null);
			index2 = index;
			cache = index.createBuilder(memoryCache);
		}

		@Override
		boolean isImmediate()
		{
			return false;
		}

		@Override
		Session getSession()
		{
			return cache.getSession();
		}

		@Override
		void addPosting(CompositePostingInternal tree, DomElement value, int textLength, MinetraIndex.ChangeType addNow)
		{
			assert addNow == MinetraIndex.ChangeType.ADD;
			cache.processNode(tree, keyOf(value), textLength);
		}

		@Override
		public boolean matches(IndexBaseInternal otherIndex)
		{
			// Returns true for any index other than the one being cached.
			return !sameIndex(index2, otherIndex);
		}

		@Override
		public void addIndex(IndexBaseInternal otherIndex)
		{
			// Merging is only valid between mergeable indexes whose compatibility descriptors are
			// equal, which the assertion checks before delegating.
			assert index2.isMergeable() && otherIndex.isMergeable() && index2.getCompatibilityInfo().equals(otherIndex.getCompatibilityInfo());
			index2.addIndex(otherIndex);
		}
	}

	static class DirectIndexModifier extends PathValueIndexModifier
	{
		private final MultiPathIndexInternal index;
		private final boolean removeBeforeAdding;
		
		DirectIndexModifier(DomNode top, MinetraIndex.ChangeType add, MultiPathIndexInternal index, MetadataEntry metadataEntry)
		{
			super(top, add, index, metadataEntry);
			this.index = index;
			removeBeforeAdding = false;
		}

		/**
		 * The remove-first flag is only set through this constructor; the metadata constructor
		 * always clears it.
		 */
		DirectIndexModifier(DomNode top, MinetraIndex.ChangeType add, MultiPathIndexInternal index, boolean removeBeforeAdding)
		{
			super(top, add, index, null);
			this.index = index;
			this.removeBeforeAdding = removeBeforeAdding;
		}

		@Override
		boolean isImmediate()
		{
			return true;
		}

		@Override
		Session getSession()
		{
			return index.getSession();
		}

		@Override
		void addPosting(CompositePostingInternal keys, DomElement value, int textLength, MinetraIndex.ChangeType addNow)
		{
			final long key = keyOf(value);
			// With the flag set, an ADD first removes any posting under the element's key, with
			// null keys, so the element ends up with only the new keys.
			if (removeBeforeAdding && addNow == MinetraIndex.ChangeType.ADD)
			{
				index.applyPosting(null, key, textLength, MinetraIndex.ChangeType.REMOVE);
			}
			index.applyPosting(keys, key, textLength, addNow);
		}

		@Override
		public boolean matches(IndexBaseInternal otherIndex)
		{
			// Indexes are treated as different when either their name or their owner id differs.
			return !index.getName().equals(otherIndex.getName()) || index.getOwnerId() != otherIndex.getOwnerId();
		}

		@Override
		public void addIndex(IndexBaseInternal indexBase)
		{
			index.addIndex(indexBase);
		}

		@Override
		public ElementProvider getCompatibilityInfo()
		{
			return index.getCompatibilityInfo();
		}
	}
}
