/*
 * Value index over metadata entries: each entry's string value is converted to the index's value
 * type, taken from option bits 0xff00, and posted against the entry's page-and-slot. An entry
 * whose value converts to null is neither added nor removed by update.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.kernel.Page;

final class MinetraMetadataValueIndex extends MinetraMetadataValueIndexStore {

	MinetraMetadataValueIndex(Page p, int s) {
		super(p, s);
	}

	static MinetraMetadataValueIndex createMinetraMetadataValueIndex(DomLibraryChild lc, String name, int options, String keyName) {
		MinetraMetadataValueIndex retval = createMinetraMetadataValueIndex(lc, 9, name, options, keyName);
		retval.init(lc, null);
		return retval;
	}

	@Override
	int getIndexType() {
		// The value type occupies bits 8 to 15 of the options; for example, options 0x0305 give
		// 0x0300.
		return getOptions() & 0xff00;
	}

	/**
	 * Converts a metadata string to a key of this index's value type.
	 */
	private Object convertValue(String key) {
		// Null in gives null out, and every caller skips a null key.
		if (key == null) {
			return null;
		}
		final int type = getIndexType();
		return MinetraValueIndex.convertValue(key, type, this);
	}

	@Override
	void addInitialValue(IndexCreator creator, String key, MetadataEntry value) {
		// Null strings are skipped here; the converted key goes straight into the posting.
		if (key != null) {
			creator.add(postingFromKey(convertValue(key)), getIndexValue(value));
		}
	}

	@Override
	void update(MetadataEntry value, ChangeType change) {
		final Object key = convertValue(value.getValue());
		if (key != null) {
			final long oid = getIndexValue(value);
			final CompositePostingInternal tree = postingFromKey(key);

			// Any change other than ADD is treated as a removal.
			if (change == ChangeType.ADD) {
				add(tree, oid);
			} else { // remove
				remove(tree, oid);
			}
		}
	}

	@Override
	public int getType() {
		return 8;
	}

	@Override
	int getKeyType() {
		// The key type comes from the same value-type bits as getIndexType.
		final int type = getIndexType();
		return MinetraValueIndex.getKeyType(type);
	}

	@Override
	public String toString() {
		return "Metadata value index [" + getKeyName() + "]";
	}

	@Override
	String getTypeName() {
		return "metadatavalueindex";
	}

	@Override
	public IndexDefinitionInfo getIndexDefinitionInfo() {
		return new MinetraMetadataValueIndexDefinitionInfo(this);
	}

	private static final class MinetraMetadataValueIndexDefinitionInfo extends MinetraMetadataIndex.MinetraMetadataIndexDefinitionInfo {
		private MinetraMetadataValueIndexDefinitionInfo(MinetraMetadataValueIndex index) {
			super(index);
		}

		@Override
		public MinetraElementIf getXmlDefinition(MinetraDocumentIf document) {
			final MinetraElementIf elem = super.getXmlDefinition(document);
			// Writes the lower-cased name of the value type taken from the same option bits.
			elem.setAttribute("valuetype", MinetraValueIndex.getIndexTypeString(getIndex().getOptions() & 0xff00).toLowerCase());
			return elem;
		}

	}

}
