/*
 * Indexes only a chosen set of element names, kept in a persistent hash table whose buckets each
 * head a chain of name entries linked through their references. Names are normalized to "uri
 * localName" form (or a bare local name), hashed into a bucket and prepended to that bucket's
 * chain; acceptsElement hashes and walks the same way. Modifiers snapshot the stored names into an
 * array, resolve them to a document's namebase codes, sort them by code and binary-search each
 * visited element's codes. A match is turned into a posting through an IndexChangeDispatcher,
 * which either applies it to this index or feeds it to an IndexCreator during cached builds.
 */
package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexIf;

import com.google.common.collect.Sets;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.dom.namebase.Namebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * An Index to index a selected set of element names.
 *
 * The names are kept in a hash table whose buckets hold chains of name entries.
 *
 */
public class SelectedElementNameIndex extends IndexDefinition2 {

    public static final String DESCRIPTION = "Selected element names index";

    SelectedElementNameIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The external configuration is passed as a null cast to the interface type so that overload
     * is chosen; names are added only after allocation and initialization.
     */
    static SelectedElementNameIndex create(DomLibraryChild context, String name, String[] names, int options) {
        SelectedElementNameIndex index = IndexDefinition2.allocate(context, MinetraIndexIf.SELECTED_ELEMENT_NAMES_INDEX, name, options);
        index.initializeWithConfig(context, (MinetraExternalIndexConfigurationIf) null);
        index.populate(names);
        return index;
    }

    /**
     * Populate the index using the expanded names.
     * @param entries an array of localNames or expanded names
     */

    private void populate(String[] entries) {
        // The new document node owns every name entry allocated below.
        DomLibraryChild librarychild = newDocumentNode();
        // Capacity is read back after ensureCapacity because the hash must use the stored value,
        // which lookups read too.
        ensureCapacity(entries.length);
        int capacity = readCapacity();
        for (int k = 0; k < entries.length; k++) {
            String normalized = normalize(entries[k]);
            // Masking the sign bit keeps the bucket non-negative, including for a hashCode of
            // Integer.MIN_VALUE; for example a hashCode of -5 masks to 2147483643, which with
            // capacity 8 gives bucket 3. A capacity of zero would make % throw
            // ArithmeticException.
            int hash = (normalized.hashCode() & 0x7fffffff ) % capacity;
            SlotCursor entry = SlotCursor.allocateName(librarychild, normalized);
            SlotCursor first = getArrayEntry(hash);
            // The new entry points at the old chain head and then becomes the head. Duplicates are
            // not checked, so a repeated name leaves two entries in its chain.
            entry.setReference(first);
            setArrayEntry(hash, entry);
        }
    }

    /**
     * Normalize an elementName used as an entry into an index.
     * Normalization is needed in case elements are specified in the old style {URI}name or
     * in case an URI is specified, to make the lookup easier.
     * @param name either {uri}localName or localName
     * @return name comprised of uri space localName
    */

    private static String normalize(String name) {
        // A bare local name such as "title" is stored unchanged.
        if (!name.startsWith("{")) {
            return name;
        }
        // For "{urn:x}title", QName.valueOf gives namespace "urn:x" and local part "title", so the
        // stored key is "urn:x title".
        QName qName = QName.valueOf(name);
        return qName.getNamespaceURI() + ' ' + qName.getLocalPart();
    }

    /**
     * Find an entry in the index by name
     * @param expandedName name of selected element. Should either be localName or uri space localName.
     * @return true if the name is in the index.
     */

    private boolean containsExpandedName(String expandedName) {
        // The bucket formula must match populate's exactly. The argument must already be in
        // normalized form, because chain entries are compared by exact string equality.
        int capacity = readCapacity();
        int hash = (expandedName.hashCode() & 0x7fffffff) % capacity;
        SlotCursor entry = getArrayEntry(hash);
        while (entry != null) {
            if (entry.getName().equals(expandedName)) return true;
            entry = entry.readReference();
        }
        return false;
    }

    @Override

    public boolean acceptsElement(String elementURI, String localName) {
        String expandedName;
        // An empty URI yields the bare local name, matching how populate stores names that have no
        // namespace.
        if (elementURI.length() == 0) {
            expandedName = localName;
        }
        else {
            expandedName = elementURI + ' ' + localName;
        }
        return containsExpandedName(expandedName);
    }

    @Override

    public String[] getSelectedElementIndexNames() {
        // Names come out in bucket order, and within a bucket newest-first, not in the order given
        // to create.
        int capacity = readCapacity();
        List<String> list = new ArrayList<String>(capacity);
        for (int i = 0; i < capacity; i++) {
            SlotCursor entry = getArrayEntry(i);
            while (entry != null) {
                String name = entry.getName();
                list.add(name);
                entry = entry.readReference();
            }
        }
        return list.toArray(new String[list.size()]);
    }

    @Override

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(DESCRIPTION);
        sb.append(" [");
        // The flag stops a ", " from being written before the first name.
        boolean first = true;
        int capacity = readCapacity();
        for (int i = 0; i < capacity; i++) {
            SlotCursor entry = getArrayEntry(i);
            while (entry != null) {
                String name = entry.getName();
                if (!first) sb.append(", ");
                first = false;
                appendQuoted(sb, name);
                entry = entry.readReference();
            }
        }
        sb.append("]");
        return new String(sb);
    }

    @Override

    public int getType() {
        return MinetraIndexIf.SELECTED_ELEMENT_NAMES_INDEX;
    }

    @Override
    void deleteIndex() {
        // Every chain entry is freed before the base class deletes the definition, so the bucket
        // array is still readable during the walk.
        int capacity = readCapacity();
        for (int i = 0; i < capacity; i++) {
            SlotCursor entry = getArrayEntry(i);
            while (entry != null) {
                // The successor is read before deletion, since the deleted entry can no longer be
                // followed.
                SlotCursor next = entry.readReference();
                entry.deletePersistentObject();
                entry = next;
            }
        }
        super.deleteIndex();
    }

    /**
     * Modifier used for normal, removal, version and in-construction changes, and differs only in
     * the dispatcher and index passed in.
     */
    private class SelectedNameModifier extends NameModifierBase {


        SelectedNameModifier(MinetraIndex.ChangeType changeType, IndexChangeDispatcher strategy) {
            this (changeType, strategy, null);
        }

        SelectedNameModifier(MinetraIndex.ChangeType changeType, IndexChangeDispatcher strategy, MinetraIndexInConstruction iic) {
            super(changeType, strategy, iic);
        }


        @Override
        void visitDirectedElement(final DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate) {
            // Sidebranch visits never produce postings.
            if (direction == DirectionOfModification.SIDEBRANCH) return;

            // A null key means the element's name is not among the selected names.
            final String key = lookupKey(uricode, localcode);
            if (key != null) {
                getVersioningStrategy().dispatchChange(elem, changeType, new IndexChangeListener() {
                    @Override
                    public void onChange(MinetraIndex.ChangeType change, ComparableRange<Date> range) {
                        // While under construction, every change is recorded on the index in
                        // construction, but only REMOVE is also applied here directly. The
                        // recorded type is the modifier's changeType, while the posting uses the
                        // callback's change argument.
                        if (isInConstruction()) {
                            getIndexInConstruction().recordChange(elem, changeType);
                            if (changeType == MinetraIndex.ChangeType.REMOVE) {
                                SelectedElementNameIndex.this.applyPostingInRange(PostingSimple.fromKey(key), ElementIndexBase.pageAndSlotOf(elem), 0, range, change);
                            }
                        } else {
                            SelectedElementNameIndex.this.applyPostingInRange(PostingSimple.fromKey(key), ElementIndexBase.pageAndSlotOf(elem), 0, range, change);
                        }
                    }
                });
            }

        }


        @Override
        public void addIndex(BaseIndex2 index) {
            // Merging is refused while under construction; otherwise this index is merged with the
            // given one.
            if (isInConstruction()) {
                throw new UnsupportedOperationException("can't merge with IndexInConstruction modifier");
            }
            else {
                mergeIndex(SelectedElementNameIndex.this, index);
            }
        }

    }


    /**
     * NameModifierBase is the abstract modifier for elementNameIndexes.
     *
     * This abstract class manages the possible names in the index. It keeps the last name base used and an array of
     * entries containing the name and URI codes for each name.
     */

    abstract class NameModifierBase extends ElementIndexModifier {

        /**
         * One entry per stored name; after resolveEntries it is sorted by code so lookupKey can
         * binary-search it.
         */
        private final NameEntry[] entries;      //will later contain name codes..
        /**
         * Namebase that the entry codes were last resolved against, used to skip needless
         * re-resolution.
         */
        private Namebase lastNamebase;

        NameModifierBase(MinetraIndex.ChangeType add) {
            this(add, (IndexChangeDispatcher) null);
        }

        NameModifierBase(MinetraIndex.ChangeType add, IndexChangeDispatcher versioningUpdateStrategy) {
            this(add, versioningUpdateStrategy, null);
        }

        NameModifierBase(MinetraIndex.ChangeType add, IndexChangeDispatcher versioningUpdateStrategy, MinetraIndexInConstruction iic) {
            super(add, versioningUpdateStrategy, iic);
            // The array is filled once, so it holds only the names stored when this modifier was
            // constructed.
            entries = buildEntries();
        }

        /**
         * Build the array of names known by the index.
         * @return the array that was built.
         */

        private NameEntry[] buildEntries() {
            int capacity = readCapacity();
            ArrayList<NameEntry> entryList = new ArrayList<NameEntry>(capacity);
            for (int i = 0; i < capacity; i++) {
                for (SlotCursor name = getArrayEntry(i); name != null; name = name.readReference()) {
                    String key = name.getName();
                    NameEntry entry = new NameEntry(key);
                    entryList.add(entry);
                }
            }
            return entryList.toArray(new NameEntry[entryList.size()]);
        }

        @Override
        void startDocument(DomDocument document) {
            Namebase namebase = document.getNameBase();
            // Codes are resolved and sorted again only when the document's namebase differs, so
            // documents that share one reuse the previous work.
            if (lastNamebase == null || !lastNamebase.equals(namebase)) {
                resolveEntries(namebase);
                lastNamebase = namebase;
            }
        }

        private void resolveEntries(Namebase namebase) {
            for (NameEntry entry : entries) {
                String key = entry.key;
                // The key is split at its last space: "urn:x title" gives uri "urn:x" and local
                // "title", while a key without a space gets a null uri.
                int sep = key.lastIndexOf(' ');
                String uri;
                String local;
                if (sep == -1) {
                    uri = null;
                    local = key;
                }
                else {
                    uri = key.substring(0, sep);
                    local = key.substring(sep + 1);
                }
                entry.uriCode = namebase.get(uri);
                entry.localCode = namebase.get(local);
            }
            // Sorting is required before binarySearch in lookupKey; order is by local code, then
            // uri code.
            Arrays.sort(entries         );
        }

        final String lookupKey(int uricode, int localcode) {
            // The probe carries no key, which is harmless because comparison looks only at the two
            // codes.
            NameEntry entry = new NameEntry(null);
            entry.uriCode = uricode;
            entry.localCode = localcode;
            // A negative result means no selected name has these codes.
            int index = Arrays.binarySearch(entries, entry);
            if (index < 0) return null;
            return entries[index].key;
        }

        @Override
        public boolean isMergeable() {
            return SelectedElementNameIndex.this.isEnabled();
        }

        @Override
        public ElementResolver getInfo() {
            return SelectedElementNameIndex.this.getDescriptor();
        }

        @Override
        public boolean canMerge(BaseIndex2 index) {
            return ! SelectedElementNameIndex.this.isSameIndex(index);
        }
    }


    @Override
    ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType add) {
        // Normal changes go through an ElementChangeHandler configured by whether the index keeps
        // version information.
        IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
        return new SelectedNameModifier(add, strategy);
    }

    @Override
    ElementIndexModifier createCachedModifier(IndexCache cache) {
        final IndexChangeDispatcher strategy = new DateRangeMatcher.AddChangeHandler(hasVersionInfo());
        // Modifier for cached builds, which always adds and sends postings to an IndexCreator
        // instead of applying them here.
        return new NameModifierBase(MinetraIndex.ChangeType.ADD) {

            // The creator is taken from the cache once, when this modifier is created.
            private final IndexCreator creator = getCreator(cache);


            @Override
            void visitDirectedElement(final DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate) {
                // Cached builds are not expected to visit sidebranches.
                assert direction != DirectionOfModification.SIDEBRANCH;

                final String key = lookupKey(uricode, localcode);
                if (key != null) {

                    strategy.dispatchChange(
                        elem, MinetraIndex.ChangeType.ADD, new IndexChangeListener() {
                            @Override
                            public void onChange(MinetraIndex.ChangeType change, ComparableRange<Date> range) {
                                // Inserts the name's posting for the element with length 0 and the
                                // dispatched date range.
                                creator.insertKeyWithLengthAndDate(PostingSimple.fromKey(key), ElementIndexBase.pageAndSlotOf(elem), 0, range);
                            }
                        }
                    );
                }
            }

            @Override
            public void addIndex(BaseIndex2 index) {
                // Merging is delegated to the creator.
                creator.addIndex(index);
            }
        };
    }

    public MinetraIndex.IndexDescriptor getDescriptor() {
        // A new descriptor wraps this index on each call.
        return new SelectedNameIndexDescriptor(this);
    }

    @Override
    ElementIndexModifier createRemoveModifier(DomNode top, MinetraIndex.ChangeType change) {
        IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
        return new SelectedNameModifier(change, strategy);
    }

    @Override
    ElementIndexModifier createPreviousVersionModifier(DomBasicLibraryChild previousVersionDoc, DeletedVersion deletedVersion) {
        // A previous version is handled as an ADD whose date ranges come from the
        // DeleteVersionHandler for the deleted version.
        IndexChangeDispatcher strategy = new DateRangeMatcher.DeleteVersionHandler(hasVersionInfo(), deletedVersion);
        return new SelectedNameModifier(MinetraIndex.ChangeType.ADD, strategy);
    }

    @Override
    ElementIndexModifier createCurrentVersionModifier(DomBasicLibraryChild currentVersionDoc, DeletedVersion deletedVersion) {
        // The current version is also handled as an ADD, with a SingleVersionRemover shaping the
        // date ranges.
        IndexChangeDispatcher updateStrategy = new DateRangeMatcher.SingleVersionRemover(hasVersionInfo(), deletedVersion);
        return new SelectedNameModifier(MinetraIndex.ChangeType.ADD, updateStrategy);
    }

    @Override
    ElementIndexModifier createModifierInConstruction(DomNode top, MinetraIndex.ChangeType add, MetadataEntry entry, MinetraIndexInConstruction iic) {
        IndexChangeDispatcher strategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
        // Passing the index in construction makes isInConstruction route changes through it.
        return new SelectedNameModifier(add, strategy, iic);
    }

    @Override
    public ElementResolver getElementResolver() {
        return getDescriptor();
    }

    /**
     * Entry whose ordering and equality depend only on the resolved codes; the key is just carried
     * back as the lookup result.
     */
    private static final class NameEntry implements Comparable {
        private final String key;
        private int uriCode;
        private int localCode;

        private NameEntry(String key) {
            this.key = key;
        }

        /**
         * Local code is compared first: local 3 with uri 9 sorts before local 4 with uri 1; equal
         * local codes fall back to uri codes.
         */
        public int compareCodes(NameEntry that) {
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

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NameEntry) {
                return compareCodes((NameEntry)obj) == 0;
            } else
                return false;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public int compareTo(Object other) {
            // The raw Comparable needs this cast, so comparing with a non-NameEntry throws
            // ClassCastException.
            return compareCodes((NameEntry)other);
        }
    }

    /**
     * Descriptor that adds the selected names to an index's element form and to its characteristic
     * vector.
     */
    private static final class SelectedNameIndexDescriptor extends MinetraIndex.IndexDescriptor {


        protected SelectedNameIndexDescriptor(SelectedElementNameIndex index) {
            super(index);
        }



        @Override
        public MinetraElementIf toElement(MinetraDocumentIf doc) {
            MinetraElementIf node = super.toElement(doc);
            // The names are joined with "," and no spaces, for example "title,urn:x para", in
            // bucket order.
            String[] names = ((SelectedElementNameIndex)getIndex()).getSelectedElementIndexNames();
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i<names.length; i++){
                String name = names[i];
                sb.append(name);
                if (i<names.length-1){
                    sb.append(",");
                }
            }
            node.setAttribute("elements",sb.toString());
            return node;
        }


        @Override
        protected List<Object> getCharacteristicVector() {
            List<Object> vector = super.getCharacteristicVector();
            int capacity = ((SelectedElementNameIndex)getIndex()).readCapacity();
            // A TreeSet sorts and deduplicates the names, so two indexes with the same names yield
            // equal vectors whatever their bucket layout.
            TreeSet<String> ts = Sets.newTreeSet();
            for (int i = 0; i < capacity; i++) {
                for (SlotCursor entry = ((SelectedElementNameIndex)getIndex()).getArrayEntry(i); entry != null;
                     entry = entry.readReference()) {
                    String name = entry.getName();
                    ts.add(name);
                }
            }
            vector.add(ts);
            return vector;
        }
    }


}
