package com.minetra.xDB_10_3_0;

final class NameTable {

	/**
	 * The name table. This is an array of names, accessed by code number.
	 * A string at index t has code t.
	 */
	private String[] names;

	/**
	 * When looking for a 'name', getCode(name) would need to search through the
	 * name table linearly. To speed up the search (at the expense of memory),
	 * names are indexed using a hash table. When the name table is modified, the
	 * hash table is updated accordingly.
	 */
	private HashIndex table;

	/**
	 * Returns the code of the specified name, or -2 if the name is not in the
	 * name table.
	 */
	int getCode(String name) {
		// Each field is read once into a local. The index can then hold a code beyond this older
		// array, which the length check below catches.
		final String[] names = this.names;
		if (names != null) {
			final HashIndex hashIndex = table;
			// Search hashtable for this name
			if (hashIndex != null) {
				for (int indexPlusOne = hashIndex.buckets[hashIndex.hash(name)];
						indexPlusOne != 0;
						indexPlusOne = hashIndex.chain[indexPlusOne - 1]) {
					int codePlusOne = hashIndex.codes[indexPlusOne - 1];
					if (codePlusOne != 0) {
						int code = codePlusOne - 1;
						if ((code < names.length) && name.equals(names[code])) {
							return code;
						}
					}
				}
			}
		}
		// Also returned when nothing has been added yet.
		return -2;
	}

	/**
	 * Codes need not be dense, and gaps stay null. Growth example: with length 16, code 20 gives
	 * max(21, 24) = 24. On the first add, code 40 gives 41.
	 */
	synchronized void add(String name, int code) {
		if ((names != null) && (code < names.length) && (names[code] != null)) {
			assert names[code].equals(name);
			// Already added
			return;
		}

		if (names == null) {
			int newLength = Math.max(code + 1, 16);
			names = new String[newLength];
		} else if (code >= names.length) {
			int newLength = Math.max(code + 1, names.length * 3 / 2);
			String[] newNameTable = new String[newLength];
			System.arraycopy(names, 0, newNameTable, 0, names.length);
			names = newNameTable;
		}

		names[code] = name;

		if (table == null) {
			table = new HashIndex(16);
		} else if (table.count >= table.size) {
			table = rehash(table);
		}

		// Add 'name' to the hashtable.
		table.add(name, code);
	}

	/**
	 * Re-adding reverses the order within each chain. Lookups compare names, so that order has no
	 * effect.
	 */
	private HashIndex rehash(HashIndex oldIndex) {
		HashIndex newIndex = new HashIndex(oldIndex.size * 2);
		for (int tableEntry : oldIndex.buckets) {
			for (int indexPlusOne = tableEntry; indexPlusOne != 0; indexPlusOne = oldIndex.chain[indexPlusOne - 1]) {
				int code = oldIndex.codes[indexPlusOne - 1] - 1;
				newIndex.add(names[code], code);
			}
		}
		assert newIndex.count == oldIndex.count;
		return newIndex;
	}

	String getName(int code) {
		final String[] names = this.names;
		if ((names != null) && (code < names.length)) {
			return names[code];
		}
		return null;
	}

	/**
	 * Simple class to implement a hashtable storing Strings and ints. Collisions are
	 * handled by chaining. There is no support for removing elements: they are only
	 * added.
	 *
	 */
	private static final class HashIndex {

		/** The hashtable has this many buckets. */
		private final int size;

		/**
		 * For each hash value, the index plus one of the most recently added entry
		 * with that hash value, or zero if there are no entries with this hash
		 * value.
		 */
		private final int[] buckets;

		/**
		 * The codes parallel array. Codes are stored plus one, so a zero entry
		 * means 'this entry is not defined'.
		 */
		private final int[] codes;

		/**
		 * The index plus one of the next entry with the same hash value, or 0 if
		 * there is no such entry.
		 */
		private final int[] chain;

		/** The number of defined entries, given by codes[i]!=0 */
		private int count;

		HashIndex(int size) {
			this.size = size;
			this.buckets = new int[size];
			this.codes = new int[size];
			this.chain = new int[size];
		}

		int hash(String name) {
			// The mask only works when size is a power of two; with size 16 this keeps hashCode &
			// 15.
			return name.hashCode() & (size - 1);
		}

		/**
		 * The new entry becomes the head of its bucket. Indexes and codes are stored plus one, so
		 * 0 marks the end of a chain or an empty bucket.
		 */
		void add(String name, int code) {
			codes[count] = code + 1;
			int hash = hash(name);
			chain[count] = buckets[hash];
			count++;
			buckets[hash] = count;
		}
	}
}
