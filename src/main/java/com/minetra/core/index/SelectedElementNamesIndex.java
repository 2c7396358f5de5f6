package com.minetra.core.index;

import com.google.common.collect.Sets;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.dom.namebase.Namebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class SelectedElementNamesIndex extends AbstractNameIndex
{
	SelectedElementNamesIndex(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Create a selective index.
	 * 
	 * @param context the context node from which the namebase will be fetched.
	 * @param name a String with the name of the index.
	 * @param names an array of Strings with element names to be indexed. Each
	 *          string has the format '<uri> <localname>' (without the
	 *          delimiters), '{uri}localname', or just a local name if uri is empty.
	 * @param flags the index options
	 * @return a selective element names index
	 */
	static SelectedElementNamesIndex create(SegmentBackedNode context, String name, String[] names, int flags)
	{
		// The index record is stored with key type 6.
		SelectedElementNamesIndex index = createIndexRecord(context, 6, name, flags);
		index.attachConfiguration(context, (MinetraExternalIndexConfigurationIf)null);
		index.fillEntries(names);
		return index;
	}

	private void fillEntries(String[] entries)
	{
		SegmentBackedNode librarychild = this.resolveOwner();
		// The bucket count follows the number of names, so the capacity depends on how many names
		// were given.
		this.allocateBuckets(entries.length);
		final int capacity = this.getCapacity();
		for (int k = 0; k < entries.length; k++)
		{
			String normalized = normalize(entries[k]);
			// Clearing the sign bit keeps the bucket non-negative. containsName must use this same
			// formula to find the entry.
			int hash = (normalized.hashCode() & 0x7FFFFFFF) % capacity;
			// New entries go at the head of the bucket chain. Duplicate names are not checked and
			// give separate entries.
			NodeList2 entry = NodeList2.create(librarychild, normalized);
			NodeList2 first = this.getBucket(hash);
			entry.setNext(first);
			this.storeEntry(hash, entry);
		}
	}

	/** Normalize name. */
	private static String normalize(String name)
	{
		// Names without a leading brace are stored as given. '{uri}local' becomes 'uri local', the
		// same form acceptElement builds.
		if (!name.startsWith("{"))
			return name;

		final QName qName = QName.valueOf(name);
		return qName.getNamespaceURI() + ' ' + qName.getLocalPart();
	}

	/** Check if this index accepts an element name. */
	private boolean containsName(String expandedName)
	{
		final int capacity = this.getCapacity();
		final int hash = (expandedName.hashCode() & 0x7FFFFFFF) % capacity;
		NodeList2 entry = this.getBucket(hash);
		while (entry != null)
		{
			if (entry.getName().equals(expandedName))
				return true;
			entry = entry.getNext();
		}
		return false;
	}

	@Override
	public boolean acceptElement(String elementURI, String elementLocalName)
	{
		final String expandedName;
		// With an empty URI the key is the local name alone, matching entries stored without a
		// URI.
		if (elementURI.length() == 0)
			expandedName = elementLocalName;
		else
			expandedName = elementURI + ' ' + elementLocalName;
		return this.containsName(expandedName);
	}

	@Override
	public String[] getSelectedElementIndexNames()
	{
		final int capacity = this.getCapacity();
		final List<String> list = new ArrayList<String>(capacity);
		// Names come out in bucket order, with the most recent name first in each bucket, not in
		// insertion order.
		for (int i = 0; i < capacity; i++)
		{
			NodeList2 entry = this.getBucket(i);
			while (entry != null)
			{
				final String name = entry.getName();
				list.add(name);
				entry = entry.getNext();
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Selected element names index");
		sb.append(" [");
		boolean first = true;
		final int capacity = this.getCapacity();
		for (int i = 0; i < capacity; i++)
		{
			NodeList2 entry = this.getBucket(i);
			while (entry != null)
			{
				final String name = entry.getName();
				if (!first)
					sb.append(", ");
				first = false;
				appendName(sb, name);
				entry = entry.getNext();
			}
		}
		sb.append("]");
		return new String(sb);
	}

	@Override
	public int getType()
	{
		return 6;
	}

	/** Deletes all name entries, then this index. */
	@Override
	void delete()
	{
		final int capacity = this.getCapacity();
		// Each next entry is read before deleting the current one, so the chain walk does not
		// touch a deleted entry.
		for (int i = 0; i < capacity; i++)
		{
			NodeList2 entry = this.getBucket(i);
			while (entry != null)
			{
				NodeList2 next = entry.getNext();
				entry.deletePersistentObject();
				entry = next;
			}
		}
		super.delete();
	}

	/** A name entry. */
	private static final class NameEntry implements Comparable<NameEntry>
	{
		/** The key. */
		private final String key;

		/** The URI code. */
		private int uriCode;

		/** The local code. */
		private int localCode;

		/**
		 * Create a new name entry with the given key.
		 * 
		 * @param key Name key.
		 */
		private NameEntry(String key)
		{
			super();
			this.key = key;
		}

		/** @see java.lang.Comparable#compareTo(java.lang.Object) */
		@Override
		public int compareTo(NameEntry that)
		{
			// order by local name code, then by URI code
			if (this.localCode < that.localCode)
				return -1;
			if (this.localCode > that.localCode)
				return 1;
			if (this.uriCode < that.uriCode)
				return -1;
			if (this.uriCode > that.uriCode)
				return 1;
			return 0;
		}

		/** @see java.lang.Object#equals(java.lang.Object) */
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof NameEntry)
				return this.compareTo((NameEntry)obj) == 0;
			return false;
		}

		/** @see java.lang.Object#hashCode() */
		@Override
		public int hashCode()
		{
			return this.key.hashCode();
		}
	}

	/** Modifier for element name based index. */
	abstract class ElementNameModifier extends ElementIndexModifier
	{
		private Namebase lastNamebase;

		/** All entries of this index. */
		private final NameEntry[] entries = this.buildEntries();

		/** New element name modifier. */
		ElementNameModifier(MinetraIndex.ChangeType add)
		{
			super(add);
		}

		/** Build entries. */
		private NameEntry[] buildEntries()
		{
			final int capacity = getCapacity();
			final ArrayList<NameEntry> entryList = new ArrayList<NameEntry>(capacity);
			for (int i = 0; i < capacity; i++)
			{
				NodeList2 name = getBucket(i);
				while (name != null)
				{
					final String key = name.getName();
					final NameEntry entry = new NameEntry(key);
					entryList.add(entry);
					name = name.getNext();
				}
			}
			return entryList.toArray(new NameEntry[entryList.size()]);
		}

		@Override
		void startDocument(DomDocument document)
		{
			final Namebase namebase = document.getNameBase();
			// Codes belong to one namebase. They are resolved again only when a document uses a
			// different namebase, and an equal namebase reuses the sorted array.
			if (this.lastNamebase == null || !this.lastNamebase.equals(namebase))
			{
				this.resolveCodes(namebase);
				this.lastNamebase = namebase;
			}
		}

		/** Resolve the codes of the entries. */
		private void resolveCodes(Namebase namebase)
		{
			for (NameEntry entry : this.entries)
			{
				final String key = entry.key;
				// The local name follows the last space, so 'a b c' gives URI 'a b' and local 'c'.
				// Keys with no space get a null URI.
				final int sep = key.lastIndexOf(' ');
				final String uri, local;
				if (sep == -1)
				{
					uri = null;
					local = key;
				}
				else
				{
					uri = key.substring(0, sep);
					local = key.substring(sep + 1);
				}
				entry.uriCode = namebase.get(uri);
				entry.localCode = namebase.get(local);
			}
			// Must sort after codes change; nameForCodes relies on this order for binary search.
			Arrays.sort(this.entries);
		}

		/** Returns the key for the given codes, or null if this index does not contain it. */
		final String nameForCodes(int uricode, int localcode)
		{
			// A probe entry with a null key works because compareTo looks only at the codes. If
			// two entries share codes, either key may come back.
			final NameEntry entry = new NameEntry(null);
			entry.uriCode = uricode;
			entry.localCode = localcode;

			final int index = Arrays.binarySearch(this.entries, entry);
			if (index < 0)
				return null;
			return this.entries[index].key;
		}

		@Override
		public boolean isMergeable()
		{
			return SelectedElementNamesIndex.this.isMergeable();
		}

		@Override
		public ElementProvider getCompatibilityInfo()
		{
			return SelectedElementNamesIndex.this.getCompatibilityInfo();
		}

		/**
		 * Do we match the given modifier?
		 */
		@Override
		public boolean matches(IndexBaseInternal otherIndex)
		{
			return !sameIndex(SelectedElementNamesIndex.this, otherIndex);
		}
	}

	@Override ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType add)
	{
		return new SelectedElementNamesIndex.ElementNameModifier(add)
			{

				@Override void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate)
				{
					// SIDEBRANCH changes are ignored. Only names held by this index produce
					// postings.
					if (direction != DirectionOfModification.SIDEBRANCH)
					{
						final String key = this.nameForCodes(uricode, localcode);
						if (key != null)
						{
							SelectedElementNamesIndex.this.addPosting(PostingSimple.ofKey(key), keyOf(elem), this.changeType);
						}
					}
				}

				/**
				 * Add an index from the given IndexModifier to this index.
				 */
				@Override
				public void addIndex(IndexBaseInternal otherIndex)
				{
					mergeIndex(SelectedElementNamesIndex.this, otherIndex);
				}
			};
	}

	@Override ElementIndexModifier createCacheModifier(MemoryBudgetCache memoryCache)
	{
		return new SelectedElementNamesIndex.ElementNameModifier(MinetraIndex.ChangeType.ADD)
			{
				private final IndexBuilder cache = createBuilder(memoryCache);

				@Override void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate)
				{
					// Cache building never sees SIDEBRANCH changes; this assert holds that rule.
					assert direction != DirectionOfModification.SIDEBRANCH;
					final String key = nameForCodes(uricode, localcode);
					if (key != null)
						this.cache.processValue(PostingSimple.ofKey(key), keyOf(elem));
				}

				/**
				 * Add an element name index from the given IndexModifier to this
				 * index.
				 */
				@Override
				public void addIndex(IndexBaseInternal otherIndex)
				{
					this.cache.addIndex(otherIndex);
				}
			};
	}

	@Override
	public MinetraIndex.IndexDescriptor getCompatibilityInfo()
	{
		return new SelectedElementNamesDescriptor(this);
	}
	
	private final static class SelectedElementNamesDescriptor extends MinetraIndex.IndexDescriptor
	{
		protected SelectedElementNamesDescriptor(SelectedElementNamesIndex index)
		{
			super(index);
		}
		
		@Override
		public MinetraElementIf elementFor(MinetraDocumentIf doc)
		{
			MinetraElementIf node = super.elementFor(doc);
			// list the element names as a comma-separated attribute
			String[] names = ((SelectedElementNamesIndex)getIndex()).getSelectedElementIndexNames();
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < names.length; i++)
			{
				sb.append(names[i]);
				// Names are joined with commas, with no trailing comma. No names gives an empty
				// attribute.
				if (i < names.length - 1)
					sb.append(",");
			}
			node.setAttribute("elements", sb.toString());
			
			return node;
		}
		
		// the characteristic vector holds the indexed names as a sorted set
		@Override
		protected List<Object> getCharacteristicVector()
		{
			List<Object> vector = super.getCharacteristicVector();
			final int capacity = ((SelectedElementNamesIndex)getIndex()).getCapacity();
			// A sorted set makes the vector independent of bucket order and removes duplicate
			// names.
			final TreeSet<String> ts = Sets.newTreeSet();
			for (int i = 0; i < capacity; i++)
			{
				NodeList2 entry = ((SelectedElementNamesIndex)getIndex()).getBucket(i);
				while (entry != null)
				{
					final String name = entry.getName();
					ts.add(name);
					entry = entry.getNext();
				}
			}
			vector.add(ts);
			return vector;
		}
	}
}
