/*
 * Keeps an in-memory two-way mapping between names and integer codes. An array indexed by code
 * gives the name, and a chained hash table gives the code for a name. Writers go through the
 * synchronized setCodeForName, which grows either structure by swapping in a larger copy. Readers
 * copy both references into locals and take no lock, reporting -2 when no code is cached for a
 * name.
 */
package com.minetra.dom.namebase;

final class CachedNamebase {
    private static final int INITIAL_SIZE = 16;
    private String[] nameTable;
    private CodeTable codeTable;

    /**
     * table holds, per bucket, the index plus one of the newest entry, next links each entry to
     * the previous entry of its bucket, and codes holds each code plus one, so 0 in table or next
     * ends a chain; size stays a power of two (16, then doubled) so the mask in hash works.
     */
    private static final class CodeTable {
        private final int size;
        private final int[] table;
        private final int[] codes;
        private final int[] next;
        private int numEntries;

        CodeTable(int size) {
            this.size = size;
            table = new int[size];
            codes = new int[size];
            next = new int[size];
        }

        int hash(String name) {
            return name.hashCode() & (size - 1);
        }

        void add(String name, int code) {
            // The entry at numEntries is pushed in front of its bucket's chain and the bucket then
            // stores its index plus one, e.g. the first add sets codes[0] = code + 1 and table[h]
            // = 1; add has no bound check, so callers grow the table before numEntries reaches
            // size.
            codes[numEntries] = code + 1;
            int hash = hash(name);
            next[numEntries] = table[hash];
            numEntries++;
            table[hash] = numEntries;
        }
    }

    int getCodeForName(String name) {
        String[] names = nameTable;
        if (names == null) {
            return -2;
        }
        CodeTable ct = codeTable;
        if (ct == null) {
            return -2;
        }
        int index;
        for (int indexPlusOne = ct.table[ct.hash(name)]; indexPlusOne != 0; indexPlusOne = ct.next[index]) {
            index = indexPlusOne - 1;
            int codePlusOne = ct.codes[index];
            if (codePlusOne != 0) {
                int code = codePlusOne - 1;
                // Different names can share a bucket, so a candidate only counts when nameTable
                // holds this exact name at that code; the length check keeps a code past the local
                // names array from indexing out of bounds.
                if (code < names.length && name.equals(names[code])) {
                    return code;
                }
            }
        }
        return -2;
    }

    synchronized void setCodeForName(String name, int code) {
        // This function is synchronized to make sure that
        // nameTable and codeTable are 'in sync'.
        if (nameTable != null && code < nameTable.length && nameTable[code] != null) {
            assert (nameTable[code].equals(name)); // Verify that name is as expected
            return; // name is already in there
        }

        if (nameTable == null) {
            int newLength = Math.max(code + 1, INITIAL_SIZE);
            nameTable = new String[newLength];
        } else if (code >= nameTable.length) {
            // Growth is at least half again, e.g. length 16 and code 20 gives max(21, 24) = 24
            // slots, with the old names copied over.
            int newLength = Math.max(code + 1, nameTable.length * 3 / 2);
            String[] newNameTable = new String[newLength];
            System.arraycopy(nameTable, 0, newNameTable, 0, nameTable.length);
            nameTable = newNameTable;
        }
        nameTable[code] = name;
        if (codeTable == null) {
            codeTable = new CodeTable(INITIAL_SIZE);
        } else if (codeTable.numEntries >= codeTable.size) {
            CodeTable newCt = createLargerTable(codeTable);
            codeTable = newCt;
        }
        codeTable.add(name, code);
    }

    private CodeTable createLargerTable(CodeTable oldCt) {
        CodeTable newCt = new CodeTable(oldCt.size * 2);
        // Every bucket chain is walked and each entry is re-added with its name taken from
        // nameTable, so it is rehashed under the wider mask.
        for (int index : oldCt.table) {
            for (int indexPlusOne = index; indexPlusOne != 0; indexPlusOne = oldCt.next[index]) {
                index = indexPlusOne - 1;
                int code = oldCt.codes[index] - 1;
                newCt.add(nameTable[code], code);
            }
        }
        assert newCt.numEntries == oldCt.numEntries;
        return newCt;
    }

    String getNameForCode(int code) {
        String[] names = nameTable;
        // A code past the array, or a slot never filled, gives null, which callers treat as a
        // cache miss.
        if (names != null && code < names.length) {
            return names[code];
        } else {
            return null;
        }
    }
}
