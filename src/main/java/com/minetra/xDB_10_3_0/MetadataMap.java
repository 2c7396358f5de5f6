/*
 * Presents the owner's metadata hash table as a String-to-String map. The table is fetched from
 * the owner on each call, and write methods create it and attach it to the owner when none exists
 * yet. Read methods on a missing table answer as if the map were empty and never create a table.
 * Iteration yields the table's entries through MetadataIterator, cast to the entry interface.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.util.Iterators2;

import java.util.AbstractMap;
import java.util.Iterator;

public final class MetadataMap extends AbstractMap<String, String> implements MinetraMetadataMapIf {
	private final DomBasicLibraryChild owner;
	/**
	 * True if this metadata map stores key/value pairs that are versionable, false
	 * if the key/value pairs are not versionable.
	 */
	private final boolean versionable;

	/**
	 * The flag given here is the one put applies to new entries.
	 */
	MetadataMap(DomBasicLibraryChild libraryChild, boolean versionable) {
		this.owner = libraryChild;
		this.versionable = versionable;
	}

	/**
	 * Null means the owner has no metadata table yet.
	 */
	private ObjectHashTable getMetadata() {
		return owner.getMetadataTable();
	}

	@Override
	public MinetraLibraryChildIf getOwnerLibraryChild() {
		return owner;
	}

	@Override
	public boolean isVersionable() {
		return versionable;
	}

	/**
	 * A key with no entry reports the map's own flag, which is what put would give it; an existing
	 * entry keeps its own flag, which can differ, for example after putAllVersionable copied it
	 * from another map.
	 */
	@Override
	public boolean isVersionableKey(String key) {
		MinetraMetadataEntryIf entry = getEntry(key);
		if (entry == null) {
			return isVersionable();
		}
		return entry.isVersionable();
	}

	@Override
	public MinetraMetadataEntryIf getEntry(String key) {
		ObjectHashTable md = getMetadata();
		if (md == null) {
			return null;
		}
		return md.findEntry(key);
	}

	/**
	 * Returns before touching the target when the source is empty, so no table is created for
	 * nothing. Each copied entry keeps the source entry's versionable flag, not this map's.
	 */
	@Override
	public void putAllVersionable(MinetraMetadataMapIf source) {
		Iterator<MinetraMetadataEntryIf> sourceitr = source.iterator();
		if (! sourceitr.hasNext()) {
			return;
		}

		ObjectHashTable targetmd = getMetadata();
		if (targetmd == null) {
			targetmd = ObjectHashTable.create(owner);
			owner.setMetadataTable(targetmd);
		}
		do {
			MinetraMetadataEntryIf entry = sourceitr.next();
			targetmd.put(entry.getKey(), entry.getValue(), owner, entry.isVersionable());
		} while (sourceitr.hasNext());
	}

	/**
	 * With no table the iterator is built on null and has no elements.
	 */
	@Override
	public Iterator<MinetraMetadataEntryIf> iterator() {
		ObjectHashTable md = getMetadata();
		MetadataIterator iterator = new MetadataIterator(md);
		return Iterators2.cast(iterator);
	}

	/**
	 * Like get and remove, a non-String key or a missing table gives false without creating a
	 * table.
	 */
	@Override
	public boolean containsKey(Object key) {
		if (key instanceof String) {
			ObjectHashTable md = getMetadata();
			if (md != null) {
				return md.containsKey((String) key);
			}
		}
		return false;
	}

	@Override
	public String get(Object key) {
		if (key instanceof String) {
			ObjectHashTable md = getMetadata();
			if (md != null) {
				return md.get((String) key);
			}
		}
		return null;
	}

	/**
	 * The first put creates the table and attaches it to the owner; the returned value comes from
	 * the table's put.
	 */
	@Override
	public String put(String key, String value) {
		ObjectHashTable md = getMetadata();
		if (md == null) {
			md = ObjectHashTable.create(owner);
			owner.setMetadataTable(md);
		}
		return md.put(key, value, owner, versionable);
	}

	@Override
	public String remove(Object key) {
		if (key instanceof String) {
			ObjectHashTable md = getMetadata();
			if (md != null) {
				return md.remove((String) key, owner);
			}
		}
		return null;
	}

	/**
	 * A new view is built on every call from the owner and this map's flag.
	 */
	@Override
	public VersionedEntrySet entrySet() {
		return new VersionedEntrySet(owner, versionable);
	}

}
