/*
 * Stores string keys mapped to persistent MetadataEntry objects in a packed array of buckets, with
 * each bucket's entries chained through getNext. Growth uses linear hashing: when put pushes the
 * entry count above the table length, rehash splits one bucket and adds one slot. create must set
 * up the initial 32 buckets, because bucketIndex assumes at least 32. Each mutator reports to the
 * parent node, which checks keys, creates versions and records metadata changes.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * A persistent hash table of metadata entries with string keys. The table starts with 32 buckets
 * and grows by one bucket whenever the number of entries exceeds the table length.
 */
public final class ObjectHashTable extends PackedArrayBase {
	ObjectHashTable(Page thepage, int slot) {
		super(thepage, slot);
	}

	/**
	 * Capacity is reserved before the length is set, so all 32 slots exist once the table claims
	 * them.
	 */
	public static ObjectHashTable create(DomBasicLibraryChild parentNode) {
		ObjectHashTable o = PackedArrayBase.createInstance(parentNode);
		o.ensureCapacity(32);
		o.setTableLength(32);
		return o;
	}

	public static MetadataMap createVersioned(DomBasicLibraryChild parentNode, boolean versionable) {
		return new MetadataMap(parentNode, versionable);
	}

	// linear hashing: use the next larger power-of-two mask, and the smaller one
	// for buckets that have not been split yet
	private int bucketIndex(int hashcode) {
		// M becomes the smallest power of two, at least 64, that is not below the length, and m is
		// half of it. With length 40, a hash whose low six bits are 50 falls at or beyond the
		// length, so it uses the 31 mask and lands in bucket 18; low bits 35 keep bucket 35.
		// Masking also keeps negative hash codes non-negative.
		int tablelength = getTableLength();
		int m = 32;
		int M = m << 1;
		while (M < tablelength) {
			m = M;
			M = m << 1;
		}
		int i = hashcode & (M - 1);
		if (i >= tablelength)
			i = hashcode & (m - 1);
		return i;
	}

	private int bucketIndexOf(String key) {
		return bucketIndex(key.hashCode());
	}

	public MetadataEntry findEntry(String key) {
		int i = bucketIndexOf(key);
		for (MetadataEntry e = getEntry(i); e != null; e = e.getNext())
			if (key.equals(e.getKeyString()))
				return e;
		return null;
	}

	private void rehash(int tablelength) {
		// The new bucket's index equals the old length. bucketIndex of that value, computed before
		// the length changes, gives the bucket being split. For example, at length 40 it is 40 &
		// 31 = 8, whose entries are then rehashed into bucket 8 or bucket 40.
		int newlength = tablelength + 1;
		ensureCapacity(newlength);
		int oldi = bucketIndex(tablelength);
		setTableLength(newlength);
		MetadataEntry e = getEntry(oldi);
		setEntry(oldi, null);
		while (e != null) {
			String key = e.getKeyString();
			MetadataEntry next = e.getNext();
			int newi = bucketIndexOf(key);
			MetadataEntry me = getEntry(newi);
			// Each moved entry is pushed onto the head of its new chain, so the order within a
			// chain can change.
			e.setNext(me);
			setEntry(newi, e);
			e = next;
		}
	}

	boolean containsKey(String key) {
		return (findEntry(key) != null);
	}

	/**
	 * Returns the value stored for the key as a string, or null if the key is absent.
	 */
	String get(String key) {
		MetadataEntry e = findEntry(key);
		return e == null ? null : e.getValueString();
	}

	String put(String key, String value, DomBasicLibraryChild parent, boolean isVersionControlled) {
		// For a version-controlled put, the new version is created before any entry is changed.
		if (isVersionControlled)
			parent.createNewVersion();
		parent.checkMetadataKey(key);
		int i = bucketIndexOf(key);
		MetadataEntry mdEntry = getEntry(i);
		for (MetadataEntry m = mdEntry; m != null; m = m.getNext()) {
			// A key can appear only once, since put replaces a match instead of adding it. This
			// path returns the old value and skips the count, rehash and parent-update steps
			// below.
			if (key.equals(m.getKeyString())) {
				// a versionable entry that becomes non-versionable also needs a new version
				if (!isVersionControlled && m.isVersionable())
					parent.createNewVersion();
				m.setVersionable(isVersionControlled);
				return m.replaceValue(parent, value);
			}
		}

		MetadataEntry m = MetadataEntry.create(parent, key, value);
		m.setVersionable(isVersionControlled);
		m.setNext(mdEntry);
		setEntry(i, m);
		int numentries = getNumEntries() + 1;
		setNumEntries(numentries);
		int length = getTableLength();
		// Load stays at most one entry per bucket. With 32 buckets, the 33rd entry makes the count
		// exceed the length, and one split brings the table to 33 buckets.
		if (numentries > length)
			rehash(length);
		if (!isVersionControlled) {
			parent.updateMetadata(key, value, true);
		}
		parent.updateMetadataEntry(m, true);
		// A null return tells the caller the key had no previous value.
		return null;
	}

	String remove(String key, DomBasicLibraryChild parent) {
		parent.checkMetadataKey(key);
		int i = bucketIndexOf(key);
		MetadataEntry prev = null;
		MetadataEntry e = getEntry(i);
		while (e != null) {
			MetadataEntry next = e.getNext();
			if (key.equals(e.getKeyString())) {
				// Versionable entries are recorded through a new version, and others through
				// updateMetadata with a null value. Either way, the entry is detached from the
				// parent before it is unlinked.
				if (e.isVersionable()) {
					parent.createNewVersion();
				} else {
					parent.updateMetadata(key, null, false);
				}
				parent.updateMetadataEntry(e, false);

				if (prev == null) {
					setEntry(i, next);
				} else {
					prev.setNext(next);
				}

				setNumEntries(getNumEntries() - 1);
				// The value is read before deletePersistentObject because the entry is gone
				// afterward. The table never shrinks when entries are removed.
				String value = e.getValueString();
				e.deletePersistentObject();
				return value;
			}
			prev = e;
			e = next;
		}
		return null;
	}

	boolean containsEntry(Map.Entry<?, ?> entry) {
		// a ClassCastException is not possible here
		Object k = entry.getKey();
		// Non-string keys are never stored, so they report false. Values are compared with a
		// null-safe equals.
		if (k instanceof String) {
			String key = (String)k;
			MetadataEntry e = findEntry(key);
			if (e != null) {
				String v = e.getValue();
				Object value = entry.getValue();
				return v == null ? value == null : v.equals(value);
			}
		}
		return false;
	}

	boolean removeEntry(Map.Entry<?, ?> entry, DomBasicLibraryChild parent) {
		// a ClassCastException is not possible here
		Object k = entry.getKey();
		if (k instanceof String) {
			String key = (String)k;
			int i = bucketIndexOf(key);
			MetadataEntry e = getEntry(i), prev = null;
			while (e != null) {
				MetadataEntry next = e.getNext();
				if (key.equals(e.getKeyString())) {
					String v = e.getValueString();
					Object value = entry.getValue();
					// An entry is removed only when both key and value match. Keys are unique, so
					// a key match with a different value returns false without searching further.
					if (v == null ? value == null : v.equals(value)) {
						if (e.isVersionable()) {
							parent.createNewVersion();
						} else {
							parent.updateMetadata(key, null, false);
						}
						parent.updateMetadataEntry(e, false);
						if (prev == null)
							setEntry(i, next);
						else
							prev.setNext(next);
						setNumEntries((getNumEntries() - 1));
						e.deletePersistentObject();
						return true;
					}
					return false;
				} else {
					prev = e;
					e = next;
				}
			}
		}
		return false;
	}


	public MetadataIterator newIterator() {
		return new MetadataIterator(this);
	}
}
