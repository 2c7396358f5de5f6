/*
 * Defines a path value index, which keys elements by values reached through a parsed path spec
 * whose root head node is stored with the index record. create parses the path, writes the record,
 * links the head node, derives the full-text settings and then attaches the index, while the page
 * constructor only derives the settings when a head node exists. For full-text specs, filter wraps
 * lookup results in FullTextFilterIterator, which evaluates the query against text reached through
 * the spec's check path. Edits are made through the modifiers from AbstractPathValueIndex, and the
 * multipath task operations all throw.
 */
package com.minetra.core.index;

import com.minetra.core.index.fts.TokenSource2;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.MetadataEntry;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/** An index on path expression(s). */
public class PathValueIndex extends IndexRecord implements FullTextSearchable
{
	/**
	 * The three flags are copied from the full-text key spec by initFullTextSettings and are
	 * returned unchanged by hasPosition, hasTextLength and includeStartEndFlags.
	 */
	private boolean ftCaseSensitive;
	private boolean ftStemming;
	private boolean ftIncludeStartEndFlags;
	/**
	 * Position of the full-text key within the key specs of a composite index, or -1 when the key
	 * is not composite or the index is not full-text.
	 */
	private int ftiIndex;

	/**
	 * Construct an existing index from the given page and slot.
	 */
	public PathValueIndex(Page page, int slot)
	{
		super(page, slot);
		// A null page or a missing head node leaves the flags false and ftiIndex at 0, because no
		// spec is available yet.
		if (page != null && this.getHeadNode() != null)
		{
			initFullTextSettings();
		}
	}

	static PathValueIndex create(SegmentBackedNode context, String name, int options, String path, MinetraExternalIndexConfigurationIf currentPluginConfiguration)
	{
		PathSpec spec = PathSpec.parse(path);
		// The head node is linked with setRef before initFullTextSettings and attach run, so both
		// can reach the parsed spec.
		PathValueIndex index = createRecord(context, 12, name, options, serializeConfigToString(currentPluginConfiguration));
		HeadNode head = HeadNode.create(context, spec);
		index.setRef(head);
		index.initFullTextSettings();
		index.attach(context, context.getSegmentRefObject(), currentPluginConfiguration);
		return index;
	}
	
	protected void initFullTextSettings()
	{
		this.ftiIndex = -1;
		if (this.getPathIndexSpec().isFullTextIndex())
		{
			// composite keys take the settings of their single full-text key spec, other keys those of the first key spec
			if (this.getKeyType() == 12)
			{
				final List<PathSpec> keySpecs = this.getPathIndexSpec().getKeySpecs();
				for (int i = 0;i < keySpecs.size();i++)
				{
					PathSpec keySpec = keySpecs.get(i);
					if (keySpec.isFullTextKey())
					{
						if (this.ftiIndex != -1)
							throw new UnsupportedOperationException("Full-text search in path indexes with multiple full-text fields not supported: " + this.getPathIndexSpec());
						else
							this.ftiIndex = i;
						final FTSpecBase fullTextInfo = keySpec.getFullTextSpec();
						ftCaseSensitive = fullTextInfo.isIgnoreCase();
						ftStemming = fullTextInfo.isSkipEmptyTerms();
						ftIncludeStartEndFlags = fullTextInfo.includeStartEndFlags();
					}
				}
			}
			else
			{
				// Non-composite full-text indexes read their settings from the first key spec and
				// keep ftiIndex at -1.
				final List<PathSpec> keySpecs = this.getPathIndexSpec().getKeySpecs();
				final FTSpecBase fullTextInfo = keySpecs.get(0).getFullTextSpec();
				ftCaseSensitive = fullTextInfo.isIgnoreCase();
				ftStemming = fullTextInfo.isSkipEmptyTerms();
				ftIncludeStartEndFlags = fullTextInfo.includeStartEndFlags();
			}
		}
	}

	@Override
	public int getFtiIndex()
	{
		return ftiIndex;
	}

	/**
	 * Filters a result collection (of e.g., an index lookup) by executing fullTextQuery on the
	 * element returned by this indexes fullTextCheckPath.
	 */
	@Override
	public Iterator<Item> filter(Iterator<Item> result, TokenSource2 query)
	{
		// Results pass through unchanged unless the spec is full-text searchable and the query
		// reports itself appendable.
		if (getPathIndexSpec().isFullTextSearchable() && query.isAppendable())
		{
			return new FullTextFilterIterator(result, getPathIndexSpec().getFullTextCheckPath(), query, getFtSpec());
		}
		return result;
	}

	/**
	 * Look-ahead filter that buffers one accepted item in nextMatch, so hasNext and next may be
	 * called in any order; next returns null once the wrapped iterator is exhausted.
	 */
	private static class FullTextFilterIterator implements Iterator<Item>
	{
		private final Iterator<Item> wrappedIterator;
		private final String checkPath;
		private final TokenSource2 query;
		private final FTSpecBase ftSpec;
		private Item nextMatch;

		FullTextFilterIterator(Iterator<Item> wrappee, String fullTextCheckPath, TokenSource2 fullTextQuery, FTSpecBase ftSpec)
		{
			this.wrappedIterator = wrappee;
			this.checkPath = fullTextCheckPath;
			this.query = fullTextQuery;
			this.ftSpec = ftSpec;
			this.nextMatch = null;
		}

		private void advanceToMatch()
		{
			// A match that is already buffered is kept until next takes it, so repeated hasNext
			// calls do not skip items.
			if (this.nextMatch != null)
				return;

			while (wrappedIterator.hasNext())
			{
				Item node = wrappedIterator.next();
				// Runs the check path as an XQuery against each candidate's DOM node, and
				// candidates for which it yields nothing are dropped.
				Iterator<? extends MinetraXQueryValueIf> filterResult = node.getDomNode().executeXQuery(checkPath);
				if (filterResult.hasNext())
				{
					MinetraNodeIf text = filterResult.next().asNode();
					if (!filterResult.hasNext())
					{
						this.nextMatch = node;
						return;
					}
					
					// Each node returned by the check path is tokenized and loaded into a
					// TermPostingIndex, and the candidate is accepted as soon as one node scores
					// other than -1.
					while (true)
					{						
						List<TermWithPosition> list = this.ftSpec.tokenize((DomElement) text, null, true, true)
							.include(FTSpecBase.Modifications.FullTextInclusion.INCLUDE);
						TermPostingIndex index = TermPostingIndex.createFromTerms(list, this.ftSpec.includeStartEndFlags());
						if (index.evaluateScore(this.query) != -1)
						{
							this.nextMatch = node;
							return;
						}
						text = filterResult.hasNext() ? filterResult.next().asNode() : null;
						if (text == null)
							break;
					}
				}
			}
		}

		@Override
		public boolean hasNext()
		{
			advanceToMatch();
			return this.nextMatch != null;
		}

		@Override
		public Item next()
		{
			advanceToMatch();
			Item node = this.nextMatch;
			this.nextMatch = null;
			return node;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/** Find an FT spec if any in a given path. */
	private static FTSpecBase findFtSpec(PathSpec spec)
	{
		// Depth-first search, left subtree before right, that returns the first full-text key spec
		// it finds, or null if there is none.
		if (spec == null)
			return null;
		if (spec.isFullTextKey())
			return spec.getFullTextSpec();
		final FTSpecBase fts = findFtSpec(spec.getLeft());
		return fts == null ? findFtSpec(spec.getRight()) : fts;
	}

	protected FTSpecBase getFtSpec()
	{
		return findFtSpec(this.getPathIndexSpec());
	}

	/**
	 * Returns index's analyzer
	 */
	@Override public Analyzer getAnalyzer()
	{
		FTSpecBase spec = this.getFtSpec();
		return spec.getAnalyzer(this.getSession());
	}

	@Override public boolean getAllowLeadingWildcard()
	{
		// Tests bit 0x1000000 of the full-text options, and gives false when there is no full-text
		// spec because getFtOptions then returns 0.
		return (this.getFtOptions() & 0x1000000) != 0;
	}

	/** Get the full text options. */
	private int getFtOptions()
	{
		final FTSpecBase spec = this.getFtSpec();
		return spec == null ? 0 : spec.getFullTextOptions();
	}

	@Override public int getOptions()
	{
		if (this.getPathIndexSpec().isFullTextIndex())
		{
			// The full-text option bits are ORed into the base options only for full-text indexes.
			return super.getOptions() | this.getFtOptions();
		}
		else
		{
			return super.getOptions();
		}
	}

	@Override int getKeyType()
	{
		PathSpec spec = this.getPathIndexSpec();
		// Walks down the left children, and any left child that also has a right child makes the
		// key composite (12); otherwise the leftmost leaf's value type is mapped through
		// ValueIndex.typeToKeyType.
		while (spec.getLeft() != null)
		{
			spec = spec.getLeft();
			if (spec.getRight() != null)
				return 12;
		}
		final int type = spec.getType();
		final int keytype = ValueIndex.typeToKeyType(type);
		return keytype;
	}

	@Override boolean hasPosition()
	{
		return this.ftCaseSensitive;
	}

	@Override public boolean includeStartEndFlags()
	{
		return this.ftIncludeStartEndFlags;
	}

	@Override boolean hasTextLength()
	{
		return this.ftStemming;
	}

	@Override public int getType()
	{
		return 10;
	}

	/** @see Object#toString() */
	@Override public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// Produces, for example, "Path value index [<path>, analyzer = <class>]", with the
		// analyzer part present only for full-text specs that name one.
		sb.append("Path value index [").append(getPathIndexPath());
		if (getPathIndexSpec().isFullTextIndex())
		{
			String analyzerClassName = getFtSpec().getAnalyzerClassName();
			if (analyzerClassName != null)
			{
				sb.append(", analyzer = ").append(analyzerClassName);
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Releases all head nodes, then deletes this index.
	 */
	@Override void delete()
	{
		HeadNode node = this.getHeadNode();
		// The next link is read before each node is released, and the whole chain of head nodes is
		// freed before the record itself is deleted.
		do
		{
			final HeadNode next = node.getNextNode();
			node.release();
			node = next;
		}
		while (node != null);
		super.delete();
	}

	@Override ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType add)
	{
		return this.createModifierWithMetadata(top, add, null);
	}

	/**
	 * Create a modifier to apply this index to nodes attachable at top. The index will be updated
	 * only if the given metadata is part of the PathIndexSpec of this index.
	 */
	@Override ElementIndexModifier createModifierWithMetadata(DomNode top, MinetraIndex.ChangeType add, MetadataEntry metadataEntry)
	{
		// Without a metadata entry a modifier is always returned; with one, null is returned
		// unless some key spec is a metadata spec with the same name, so callers must handle null.
		if (metadataEntry != null)
		{
			final PathSpec spec = this.getPathIndexSpec();
			boolean hasMetadata = false;
			for (PathSpec s : spec.getKeySpecs())
			{
				if (s.isMetadata() && s.getMetadataName().equals(metadataEntry.getKey()))
				{
					hasMetadata = true;
					break;
				}
			}
			if (!hasMetadata)
				return null;
		}
		return new AbstractPathValueIndex.DirectIndexModifier(top, add, this, metadataEntry);		
	}

	@Override ElementIndexModifier createCacheModifier(MemoryBudgetCache memoryCache)
	{
		return new AbstractPathValueIndex.CachingIndexModifier(this, memoryCache);
	}

	@Override String getTypeName()
	{
		return "pathvalueindex";
	}

	@Override
	public MinetraIndex.IndexDescriptor getCompatibilityInfo()
	{
		return new PathValueIndexDescriptor(this);
	}
	
	private final static class PathValueIndexDescriptor extends MinetraIndex.IndexDescriptor
	{
		private PathValueIndexDescriptor(PathValueIndex index)
		{
			super(index);
		}
		
		@Override
		public MinetraElementIf elementFor(MinetraDocumentIf doc)
		{
			// The index path is added as a "path" attribute to the element built by the base
			// descriptor.
			MinetraElementIf elem = super.elementFor(doc);
			// add the path as an attribute
			elem.setAttribute("path", ((PathValueIndex)getIndex()).getPathIndexPath());
			
			return elem;
		}
		
		@Override
		protected List<Object> getCharacteristicVector()
		{
			List<Object> vector = super.getCharacteristicVector();
			// The path is appended to the inherited characteristic vector, so two descriptors that
			// differ only in path give different vectors.
			String path = ((PathValueIndex)getIndex()).getPathIndexPath();
			vector.add(path);
			return vector;
		}
	}
	
	// ________________________________________________________________________
	// Multipath Index Interface
	
	@Override
	public void warmup(Collection<String> extensions, PrintWriter pw) 
	{
		// Warmup and the task operations below are reserved for multipath indexes, and here each
		// one throws MinetraException 9120.
		throw new MinetraException(9120, "warmup is supported only for multipath index");
	}

	@Override
	public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) 
	{
		throw new MinetraException(9120, "Operation not supported for path value indexes");
	}

	@Override
	public MinetraMultiPathIndexIf.TaskOpCode triggerTask(MinetraMultiPathIndexIf.TaskType type) 
	{
		throw new MinetraException(9120, "Cannot start tasks for path-value indexes");
	}

	@Override
	public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type) 
	{
		throw new MinetraException(9120, "Cannot stop tasks for path-value indexes");
	}
}
