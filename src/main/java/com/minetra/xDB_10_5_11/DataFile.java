/*
 * Caches name-to-code and code-to-name mappings in memory: names is indexed by code, and
 * NameHashTable chains codes under the hash of their names. addName is synchronized and is the
 * only writer; lookupCode and getName read without locking and first copy the fields into locals,
 * so one call works on a single array and table even if addName replaces them meanwhile. A miss
 * gives -2 from lookupCode and null from getName.
 */
package com.minetra.xDB_10_5_11;

final class DataFile
{
    private static final int   INITIAL_SIZE = 16;

    private String[]           names;
    private NameHashTable      hashTable;

    int lookupCode(String key)
    {
        String[] theNameBase = names;
        if (theNameBase != null)
        {
            NameHashTable theHashTable = hashTable;
            if (theHashTable != null)
            {
                // buckets and chain hold entry positions plus one and codes hold a code plus one,
                // so a 0 ends a chain or marks an unset slot.
                int i = theHashTable.buckets[theHashTable.hash(key)];
                while (i != 0)
                {
                    --i;  // i = entries-1, decoded i
                    // codes are stored plus one, 0 means not set
                    int codePlusOne = theHashTable.codes[i];
                    if (codePlusOne != 0) {
                        int code = codePlusOne - 1;
                        // names was read before hashTable, so the table may hold a code beyond
                        // this array; such entries are skipped rather than read out of bounds.
                        if ((code < theNameBase.length && key.equals(theNameBase[code])))
                            return code;
                    }
                    i = theHashTable.chain[i];
                }
                return -2; // -2 is "not found"
            }
        }
        return -2; // -2 is "not found"
    }

    synchronized void addName(String key, int code)
    {
        // A code that already has a name is left as is, so adding the same pair twice never puts a
        // second entry in the hash table.
        if (names != null && code < names.length && names[code] != null)
        {
            assert names[code].equals(key);
            return;
        }
        if (names == null)
        {
            int newLength = Math.max(code+1, INITIAL_SIZE);
            names = new String[newLength];
        }
        else if (code >= names.length) {
            // Grows by half or just enough for code, whichever is larger: with 16 slots and code
            // 40 the new length is max(41, 24) = 41.
            int newLength = Math.max(code + 1, names.length * 3 / 2);
            String[] newNameTable = new String[newLength];
            System.arraycopy(names, 0, newNameTable, 0, names.length);
            names = newNameTable;
        }
        names[code] = key;

        if (hashTable == null) {
            hashTable = new NameHashTable(                   INITIAL_SIZE);
        }
        else if (hashTable.count >= hashTable.size) {
            // Resizing once count reaches size keeps add within its arrays, whose length equals
            // size.
            hashTable = resize(hashTable);
        }

        hashTable.add(key, code);
    }

    private NameHashTable resize(NameHashTable oldTable) {
        // Doubling from 16 keeps size a power of two, which hash relies on when masking with size
        // - 1. Entries are re-added using names, so they take new positions in the new table.
        NameHashTable newTable = new NameHashTable(oldTable.size*2);
        for (int tableEntry : oldTable.buckets)
        {
            for (int i = tableEntry; i != 0; ) {
                --i; // i = entries-1, decoded i
                int code = oldTable.codes[i] - 1;
                newTable.add(names[code], code);
                i = oldTable.chain[i];
            }
        }
        assert(newTable.count == oldTable.count);
        return newTable;
    }

    String getName(int code) {
        String[] localNameMap = names;
        if ((localNameMap != null) && (code < localNameMap.length))
            return localNameMap[code];
        return null;
    }

    // chained hash table of codes, rebuilt in a larger table on resize
    private final static class NameHashTable
    {
        private final int size;
        private final int[] buckets;
        private final int[] codes;
        private final int[] chain;

        private int         count;

        NameHashTable(int size) {
            this.size = size;
            buckets = new int[size];
            codes   = new int[size];
            chain   = new int[size];
        }

        int hash(String key) {
            // Keeps the low bits of the hash code, e.g. a hash code of 37 in a 16-slot table lands
            // in bucket 37 & 15 = 5.
            return key.hashCode() & (size - 1);
        }

        void add(String key, int code)
        {
            // Entries are appended at position count; the new entry becomes the head of its bucket
            // and links to the old head, so the newest entry of a bucket is found first.
            codes[count] = code + 1;
            int hash = hash(key);
            chain[count] = buckets[hash];
            buckets[hash] = ++count;
        }

    }

}
