/*
 * Base for indexes over the metadata entries of library children, limited to one metadata key
 * name, or covering every entry when the name is null. Entries are stored by their own
 * page-and-slot. Reading one back finds the owner of its metadata page and builds the library
 * child node from that owner. Subclasses implement addInitialValue for bulk builds and update for
 * incremental changes. The modifiers returned here walk a child's metadata and send each matching
 * entry to one of those two methods.
 */
package com.minetra.core.index;

import com.google.common.collect.Sets;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.kernel.Page;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class MinetraMetadataIndex extends MinetraIndex {

	MinetraMetadataIndex(Page p, int s) {
		super(p, s);
	}

	@Override
	public final String getMetadataKeyName() {
		return getKeyName();
	}

	abstract String getKeyName();

	static long getIndexValue(MetadataEntry entry) {
		return entry.getPageAndSlot();
	}

	@Override
	public DomNode createNodeFromValue(long value, int lockType) {
		// The value leads to the metadata page, the page gives its owner id, and the node is built
		// for that owner's page at slot 0.
		final Page metadataPage = getPageFromPS(value);
		final long owner = metadataPage.getOwnerId(lockType);
		return DomBasicLibraryChild.newDomBasicLibraryChild(getSession().getPage(owner), 0);
	}

	abstract void addInitialValue(IndexCreator indexCreator, String key, MetadataEntry value);

	abstract void update(MetadataEntry value, ChangeType change);

	public final void updateIfApplies(MetadataEntry value, ChangeType change) {
		final String keyName = getKeyName();
		// A null key name matches any entry; otherwise only an entry with an equal key is updated.
		if (keyName == null || keyName.equals(value.getKey())) {
			update(value, change);
		}
	}

	abstract int getIndexType();

	@Override
	public <T extends PISpecBase<T>> T getPathIndexSpecWithFactory(PISpecFactory<T> factory) {
		// Nests two specs: the inner one carries the index type, the key name and the legacy
		// full-text spec, and the outer one wraps it.
		final T mdSpec = factory.createPISpec(false, false, false, true, null, null, null, null, getIndexType(), null,
				getKeyName(), 1, getFTSpecForLegacyIndex());
		return factory.createPISpec(false, true, false, false, mdSpec, null, null, null, 0, null, null, 0, null);
	}

	FTSpecBase getFTSpecForLegacyIndex() {
		// No full-text spec by default; the full-text subclass overrides this.
		return null;
	}

	/**
	 * Applies the same key filter as updateIfApplies, with the change type fixed when the modifier
	 * is made; children without metadata are skipped.
	 */
	MetadataIndexModifier getUpdateModifier(ChangeType change) {
		return new MetadataIndexModifier(change) {

			private final String keyName = getKeyName();

			@Override
			void updateLibraryChild(DomBasicLibraryChild lc) {
				Metadata md = lc.getMetadataInternal();
				if (md == null) {
					return;
				}

				if (keyName == null) {
					Iterator<MetadataEntry> itr = md.iterator();
					while (itr.hasNext()) {
						MetadataEntry entry = itr.next();
						update(entry, getChange());
					}
				} else {
					MetadataEntry entry = md.getEntry(keyName);
					if (entry != null) {
						update(entry, getChange());
					}
				}
			}

		};
	}

	/**
	 * Writes through one creator fetched when the modifier is built, and passes each entry's own
	 * value as the key text.
	 */
	MetadataIndexModifier getCreationModifier(IndexCreatorCache indexCreators) {
		return new MetadataIndexModifier(ChangeType.ADD) {

			private final String keyName = getKeyName();
			private final IndexCreator creator = getCreator(indexCreators);

			@Override
			void updateLibraryChild(DomBasicLibraryChild lc) {
				Metadata md = lc.getMetadataInternal();
				if (md == null) {
					return;
				}

				if (keyName == null) {
					Iterator<MetadataEntry> itr = md.iterator();
					while (itr.hasNext()) {
						MetadataEntry entry = itr.next();
						addInitialValue(creator, entry.getValue(), entry);
					}
				} else {
					MetadataEntry entry = md.getEntry(keyName);
					if (entry != null) {
						addInitialValue(creator, entry.getValue(), entry);
					}
				}
			}
		};
	}

	@Override
	public Set<Integer> getReferencedObjectsPossibleTypes() {
		// A new, empty, mutable set is returned on every call.
		final Set<Integer> set = Sets.newHashSet();
		return set;
	}

	/**
	 * The metadata key name is added both as the XML key attribute and to the characteristic
	 * vector, so two metadata indexes with otherwise equal settings still have different vectors.
	 */
	abstract static class MinetraMetadataIndexDefinitionInfo extends IndexDefinitionInfo {

		protected MinetraMetadataIndexDefinitionInfo(MinetraMetadataIndex index) {
			super(index);
		}

		@Override
		public MinetraElementIf getXmlDefinition(MinetraDocumentIf document) {
			final MinetraElementIf elem = super.getXmlDefinition(document);
			elem.setAttribute("key", ((MinetraMetadataIndex) getIndex()).getMetadataKeyName());
			return elem;
		}

		@Override
		protected List<Object> getCharacteristicVector() {
			final List<Object> elems = super.getCharacteristicVector();
			elems.add(((MinetraMetadataIndex) getIndex()).getMetadataKeyName());
			return elems;
		}

	}

}
