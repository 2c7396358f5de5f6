/*
 * Maintains an index of elements whose expanded name belongs to a fixed set of names, keyed by
 * that name. Names are stored as "uri local" (or just "local" when there is no namespace) in a
 * persistent hash table of chained SelectedNameIndex entries that the store superclass holds, and
 * appliesTo and hasName look names up there. For updates and initial builds, a Modifier copies the
 * names into Entry objects, turns them into the name codes of each document's Namebase, sorts
 * them, and binary-searches the codes of every visited element. On a match it posts the name
 * string as the key, together with the element's index value.
 */
package com.minetra.core.index;

import com.google.common.collect.Sets;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class MinetraSelectedElementNameIndex extends MinetraSelectedElementNameIndexStore {

    public final static String INDEX_DEFINITION_STRING = "Selected element names index";

    MinetraSelectedElementNameIndex(Page anchor, int offset) {
        super(anchor, offset);
    }

    /**
     * Creates the store with index type 6 and runs init, then hashes the given names into the
     * table.
     */
    static MinetraSelectedElementNameIndex createMinetraSelectedElementNameIndex(DomLibraryChild owner, String name, String[] names, int options) {
        MinetraSelectedElementNameIndex result = createMinetraSelectedElementNameIndex(owner, 6, name, options);
        result.init(owner, null);
        result.addEntries(names);
        return result;
    }

    /**
     * An empty array adds nothing. No check is made for duplicates, so a name given twice gets two
     * entries in the same chain.
     */
    private void addEntries(String[] entries) {
        DomLibraryChild librarychild = getOwnerObject();
        ensureNamesCapacity(entries.length);
        // Capacity is read after ensureNamesCapacity, so every name is hashed against the final
        // bucket count.
        int capacity = getNamesCapacity();
        for (int k = 0; k < entries.length; k++) {
            String normalized = normalize(entries[k]);
            // Masking the sign bit keeps the bucket non-negative. For example, a hashCode of -5
            // becomes 2147483643, and with capacity 8 that gives bucket 3. hasName must use this
            // same formula so that lookups reach the same chain.
            int hash = (normalized.hashCode() & 0x7fffffff) % capacity;
            SelectedNameIndex entry = SelectedNameIndex.createSelectedNameIndex(librarychild, normalized);
            SelectedNameIndex first = getNames(hash);
            // The new entry is put at the head of the bucket's chain, ahead of the previous first
            // entry.
            entry.setNext(first);
            setNames(hash, entry);
        }
    }

    /**
     * Only Clark notation is rewritten: "{urn:a}b" is parsed by QName.valueOf and becomes "urn:a
     * b", while "b" is returned unchanged.
     */
    private static String normalize(String name) {
        if (!name.startsWith("{")) {
            return name;
        }
        QName qName = QName.valueOf(name);
        return qName.getNamespaceURI() + ' ' + qName.getLocalPart();
    }

    private boolean hasName(String expandedName) {
        int capacity = getNamesCapacity();
        int hash = (expandedName.hashCode() & 0x7fffffff) % capacity;
        // Walks the single chain for the name's bucket and compares whole strings, because
        // different names can share a bucket.
        for (SelectedNameIndex entry = getNames(hash); entry != null; entry = entry.getNext()) {
            if (entry.getName().equals(expandedName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean appliesTo(String elementURI, String elementLocalName) {
        // Builds the same form that normalize stores. For example, "urn:a" and "b" give "urn:a b",
        // and "" and "b" give "b". elementURI must be non-null.
        String expandedName;
        if (elementURI.length() == 0) {
            expandedName = elementLocalName;
        } else {
            expandedName = elementURI + ' ' + elementLocalName;
        }
        return hasName(expandedName);
    }

    @Override
    public String[] getSelectedElementIndexNames() {
        // Names come out in bucket order, then chain order, so the result is not sorted and keeps
        // any duplicates.
        int capacity = getNamesCapacity();
        List<String> list = new ArrayList<String>(capacity);
        for (int i = 0; i < capacity; i++) {
            SelectedNameIndex entry;
            for (entry = getNames(i); entry != null; entry = entry.getNext()) {
                String name = entry.getName();
                list.add(name);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public String toString() {
        // Produces text such as: Selected element names index ["a", "urn:x b"], with each name
        // written by addQuoted.
        StringBuilder sb = new StringBuilder();
        sb.append(INDEX_DEFINITION_STRING);
        sb.append(" [");
        boolean first = true;
        int capacity = getNamesCapacity();
        for (int i = 0; i < capacity; i++) {
            SelectedNameIndex entry;
            for (entry = getNames(i); entry != null; entry = entry.getNext()) {
                String name = entry.getName();
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                addQuoted(sb, name);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    void deleteIndex() {
        int capacity = getNamesCapacity();
        for (int i = 0; i < capacity; i++) {
            for (SelectedNameIndex entry = getNames(i); entry != null;) {
                // The next link is read before the entry is deleted, so the walk never reads an
                // entry after it is removed. The chains are cleared before super.deleteIndex runs.
                SelectedNameIndex next = entry.getNext();
                entry.deletePersistentObject();
                entry = next;
            }
        }
        super.deleteIndex();
    }

    /**
     * Pairs a stored name key with its URI and local name codes in the current Namebase. Entries
     * sort by local code, then by URI code, and the key plays no part in the ordering or in
     * equals.
     */
    private final static class Entry implements Comparable<Entry> {

        private final String key;
        private int uricode;
        private int localcode;

        private Entry(String key) {
            this.key = key;
        }

        @Override
        public int compareTo(Entry that) {
            if (localcode < that.localcode) {
                return -1;
            } else if (localcode > that.localcode) {
                return 1;
            } else if (uricode < that.uricode) {
                return -1;
            } else if (uricode > that.uricode) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Entry) {
                return compareTo((Entry) obj) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * Takes a snapshot of the index's names when it is constructed, so names added afterwards are
     * not seen by this modifier.
     */
    private abstract class Modifier extends ElementIndexModifier {

        private Namebase currentNamebase;
        //the selected names with their current namecodes
        private final Entry[] entries;

        Modifier(ChangeType add) {
            super(add);
            entries = createEntries();
        }

        private Entry[] createEntries() {
            int capacity = MinetraSelectedElementNameIndex.this.getNamesCapacity();
            ArrayList<Entry> entryList = new ArrayList<Entry>(capacity);
            for (int i = 0; i < capacity; i++) {
                SelectedNameIndex name;
                for (name = MinetraSelectedElementNameIndex.this.getNames(i); name != null; name = name.getNext()) {
                    String key = name.getName();
                    Entry entry = new Entry(key);
                    entryList.add(entry);
                }
            }
            return entryList.toArray(new Entry[entryList.size()]);
        }

        @Override
        void initDocument(DomDocument document) {
            Namebase namebase = document.getNameBase();
            // Codes are recomputed and the array re-sorted only when the document's Namebase
            // differs from the previous one, so consecutive documents that share a Namebase reuse
            // the work.
            if (currentNamebase == null || !currentNamebase.equals(namebase)) {
                initNamebase(namebase);
                currentNamebase = namebase;
            }
        }

        private void initNamebase(Namebase namebase) {
            for (Entry entry : entries) {
                String key = entry.key;
                // The key is split at its last space, so "urn:a b" gives URI "urn:a" and local
                // name "b". A key with no space gets a null URI.
                int sep = key.lastIndexOf(' ');
                String uri;
                String local;
                if (sep == -1) {
                    uri = null;
                    local = key;
                } else {
                    uri = key.substring(0, sep);
                    local = key.substring(sep + 1);
                }
                entry.uricode = namebase.get(uri);
                entry.localcode = namebase.get(local);
            }
            // Sorting is required for the binarySearch in getKeyValueIfApplies.
            Arrays.sort(entries);
        }

        final String getKeyValueIfApplies(int uricode, int localcode) {
            // The probe Entry has a null key because binarySearch only calls compareTo. A negative
            // index means the element's codes are not selected, so null is returned.
            Entry entry = new Entry(null);
            entry.uricode = uricode;
            entry.localcode = localcode;
            int index = Arrays.binarySearch(entries, entry);
            if (index < 0) {
                return null;
            } else {
                return entries[index].key;
            }
        }

        @Override
        public boolean isMergeable() {
            return MinetraSelectedElementNameIndex.this.isMergeable();
        }

        @Override
        public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
            return MinetraSelectedElementNameIndex.this.getIndexDefinitionInfo();
        }

        @Override
        public boolean canAdd(MinetraIndexBase index) {
            // Refuses to merge the index with itself.
            return !MinetraSelectedElementNameIndex.this.isSelfIndex(index);
        }
    }

    @Override
    ElementIndexModifier getUpdateModifier(final DomNode top, ChangeType add) {
        return new Modifier(add) {
            @Override
            void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification dir, boolean isLibraryChildUpdate) {
                // Side-branch visits are ignored. A matching element is added to or removed from
                // the index according to the modifier's change type.
                if (dir != DirectionOfModification.SIDEBRANCH) {
                    String key = getKeyValueIfApplies(uricode, localcode);
                    if (key != null) {
                        MinetraSelectedElementNameIndex.this.addOrRemove(PostingSimple.newWrappedPosting(key), MinetraElementIndex.getIndexValue(elem), add);
                    }
                }
            }
            @Override
            public void addIndex(MinetraIndexBase index) {
                addIndex(MinetraSelectedElementNameIndex.this, index);
            }
        };
    }

    @Override
    ElementIndexModifier getCreationModifier(IndexCreatorCache cache) {
        return new Modifier(ChangeType.ADD) {
            // Initial build: postings go to the creator obtained from the cache rather than
            // straight into the index, and the change type is always ADD.
            private final IndexCreator creator = MinetraSelectedElementNameIndex.this.getCreator(cache);
            @Override
            void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification dir, boolean isLibraryChildUpdate) {
                assert dir != DirectionOfModification.SIDEBRANCH;
                String key = getKeyValueIfApplies(uricode, localcode);
                if (key != null) {
                    creator.add(PostingSimple.newWrappedPosting(key), MinetraElementIndex.getIndexValue(elem));
                }
            }
            @Override
            public void addIndex(MinetraIndexBase index) {
                creator.addIndex(index);
            }
        };
    }

    @Override
    public IndexDefinitionInfo getIndexDefinitionInfo() {
        return new MinetraSelectedElementNameIndexDefinitionInfo(this);
    }

    private final static class MinetraSelectedElementNameIndexDefinitionInfo extends IndexDefinitionInfo {

        protected MinetraSelectedElementNameIndexDefinitionInfo(MinetraSelectedElementNameIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf getXmlDefinition(MinetraDocumentIf doc) {
            MinetraElementIf node = super.getXmlDefinition(doc);
            // Writes the names as a comma-joined "elements" attribute in
            // getSelectedElementIndexNames order, for example "a,urn:x b".
            String[] names = ((MinetraSelectedElementNameIndex) getIndex()).getSelectedElementIndexNames();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                sb.append(names[i]);
                if (i < names.length - 1) {
                    sb.append(",");
                }
            }
            node.setAttribute("elements", sb.toString());
            return node;
        }

        @Override
        protected List<Object> getCharacteristicVector() {
            List<Object> vector = super.getCharacteristicVector();
            int capacity = ((MinetraSelectedElementNameIndex) getIndex()).getNamesCapacity();
            // A TreeSet makes the appended entry depend only on the set of names, not on bucket
            // layout or duplicate entries.
            TreeSet<String> ts = Sets.newTreeSet();
            for (int i = 0; i < capacity; i++) {
                SelectedNameIndex entry;
                for (entry = ((MinetraSelectedElementNameIndex) getIndex()).getNames(i); entry != null; entry = entry.getNext()) {
                    String name = entry.getName();
                    ts.add(name);
                }
            }
            vector.add(ts);
            return vector;
        }
    }
}
