/*
 * Keeps a path value index record whose path specification is stored as a linked chain of
 * persistent spec nodes, and derives the key type, full-text settings and change modifiers from
 * that spec. create builds the record, attaches the head spec, derives the full-text fields and
 * then initializes the record. The page constructor derives the same fields again when the record
 * already has a head. Each modifier factory method returns a PathValueIndexBase modifier, and the
 * modifiers differ only in the change dispatcher they carry. At query time filterResults can wrap
 * the results in an iterator that re-runs the full-text query on the nodes under the relative
 * path.
 */
package com.minetra.core.index;

import com.minetra.core.index.FTSpecBase.Modifications.FullTextInclusion;
import com.minetra.core.index.DateRangeMatcher.DeleteVersionHandler;
import com.minetra.core.index.DateRangeMatcher.ElementChangeHandler;
import com.minetra.core.index.DateRangeMatcher.SingleVersionRemover;
import com.minetra.core.index.DateRangeMatcher.UpdateRangeHandler;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.MinetraIndex.IndexDescriptor;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Index record for XML path value indexes.
 */
public class PathValueIndex extends IndexRecord implements FullTextIndexable {

    private boolean storesPositions;
    private boolean storesTextLength;
    private boolean pathKeyed;
    /**
     * Position of the single full-text field within collectSpecs when the key type is 12; it stays
     * -1 when there is no full text or the key has only one field.
     */
    private int ftiIndex;
    
    public PathValueIndex(Page page, int slot) {
        super(page, slot);
        // The full-text fields depend on the head spec, so they are only derived here when a head
        // exists; create derives them itself after attaching the reference.
        if (page != null && getHead() != null) {
            initFullText();
        }
    }

    static PathValueIndex create(DomLibraryChild context, String name, int options, String path, MinetraExternalIndexConfigurationIf currentPluginConfiguration){
        PathSpec spec = PathSpec.of(path);
        // The current plugin configuration is serialized into the new record.
        PathValueIndex index = createRecord(context, 12, name, options, serializeConfig(currentPluginConfiguration));
        PersistentPathSpec head = PersistentPathSpec.fromPathSpec(context, spec);
        index.setReference(head);
        // initFullText reads the path spec, so it runs only after the head spec has been attached
        // by setReference.
        index.initFullText();
        index.initialize(context, context.getSegmentRef(), currentPluginConfiguration, false);
        return index;
    }

    @Override
    protected void initFullText() {
        // Reset first so that the single-field branch and an index without full text both report
        // -1.
        ftiIndex=-1;
        if (getPathIndexSpec().hasFullTextInSubtree()) {
            // Key type 12 means the spec tree branches into several fields. Every collected spec
            // is scanned, and a second full-text spec throws, so at most one field carries full
            // text. For specs [a, b with full text, c], ftiIndex becomes 1.
            if (getKeyType() == 12) {
                List<PathSpec> keySpecs = getPathIndexSpec().collectSpecs();
                //this field has multiple sub fields, save full text field.
                for (int i = 0; i < keySpecs.size(); i++) {
                    PathSpec keySpec = keySpecs.get(i);
                    if (keySpec.hasFullText()) {
                        if (ftiIndex != -1)
                            throw new UnsupportedOperationException("Full-text search in path indexes with multiple full-text fields not supported: " + getPathIndexSpec());
                        ftiIndex = i;
                        FTSpecBase fullTextInfo = keySpec.getFullTextInfo();
                        storesPositions = fullTextInfo.hasOptionBit22();
                        storesTextLength = fullTextInfo.hasOptionBit25();
                    }
                }
            } else {
                List<PathSpec> keySpecs = getPathIndexSpec().collectSpecs();
	            // With a single field, the full-text options come from the first collected spec
	            // and ftiIndex keeps its -1.
	            FTSpecBase fullTextInfo = keySpecs.get(0).getFullTextInfo();
	            storesPositions=fullTextInfo.hasOptionBit22();
	            storesTextLength=fullTextInfo.hasOptionBit25();
            }
        }
    }

    @Override
    public int getFtiIndex() {
        return ftiIndex;
    }

    @Override
    public Iterator<XQueryValue> filterResults(Iterator<XQueryValue> result, FtsIndexAccess query) {
        // Results are rechecked only for a descendant-step path with a several-term query. All other
        // results pass through unchanged.
        if (getPathIndexSpec().hasDescendantStep() && query.requiresSeveralTerms()) {
            // The wrapper evaluates the relative path on each result's node and keeps the result
            // only if those nodes satisfy the query.
            return new FullTextPathIterator(result, getPathIndexSpec().getRelativePath(), query, getFullTextSpec());
        } else {
            return result;
        }
    }

    /**
     * Depth-first search that checks the node itself, then its first-child subtree, then its
     * following siblings. It returns the first full-text info found, or null when none is found.
     */
    private static FTSpecBase findFullTextSpec(PathSpec spec) {
        if (spec == null) return null;
        if (spec.hasFullText()) return spec.getFullTextInfo();
        FTSpecBase fts = findFullTextSpec(spec.getFirstChild());
        if (fts == null) fts = findFullTextSpec(spec.getNextSibling());
        return fts;
    }

    protected FTSpecBase getFullTextSpec() {
        return findFullTextSpec(getPathIndexSpec());
    }

    @Override
    public Analyzer getAnalyzer() {
        FTSpecBase spec = getFullTextSpec();
        // The analyzer comes from the first full-text spec found depth-first and is resolved with
        // this record's session.
        return spec.getAnalyzer(getSession());
    }

    @Override
    public boolean getAllowLeadingWildcard() {
        // The full-text options are 0 when there is no full-text spec, so the flag is then false.
        return (getFullTextOptions() & 0x1000000) != 0;
    }

    private int getFullTextOptions() {
        FTSpecBase spec = getFullTextSpec();
        return (spec == null) ? 0 : spec.getFullTextOptions();
    }

    @Override
    public int getOptions() {
        // Full-text options are ORed into the base options only when the spec subtree contains
        // full text.
        if (getPathIndexSpec().hasFullTextInSubtree())
            return super.getOptions() | getFullTextOptions();
        else
            return super.getOptions();
    }

    @Override
    int getKeyType() {
        PathSpec spec = getPathIndexSpec();
        // Walks down the first-child chain and returns 12 as soon as a node on that chain has a
        // sibling. Otherwise the leaf's type is mapped through ValueIndex.keyTypeCode; for a/b/c
        // with no siblings, the code of c's type is returned.
        while (spec.getFirstChild()!=null) {
            spec=spec.getFirstChild();
            if (spec.getNextSibling() != null)
                return 12;
        }
        int type = spec.getType();
        return ValueIndex.keyTypeCode(type);
    }

    @Override
    boolean hasPosition() {
        return storesPositions;
    }

    @Override
    public boolean isPathKeyed() {
        return pathKeyed;
    }

    @Override
    boolean hasTextLength() {
        return storesTextLength;
    }

    @Override
    public int getType() {
        // Fixed type code for this record kind, separate from the key type returned by getKeyType.
        return 10;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Path value index [").append(getPathIndexPath());
        if (getPathIndexSpec().hasFullTextInSubtree()) {
            String analyzerClassName = getFullTextSpec().getAnalyzerClassName();
            // The analyzer part is added only when the full-text spec names an analyzer class.
            if (analyzerClassName != null)
                sb.append(", analyzer = ").append(analyzerClassName);
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    void deleteIndex() {
        PersistentPathSpec node = getHead();
        PersistentPathSpec next;
        // Each node in the linked chain is deleted starting from the head, with its link read
        // before deleteAll runs. The base record is deleted only after the whole chain.
        do {
            next = node.getLinkedObject();
            node.deleteAll();
            node = next;
        } while (node != null);
        super.deleteIndex();
    }

    @Override
    ElementIndexModifier createModifier(DomNode top, ChangeType change) {
        return createModifierWithMetadata(top, change, null);
    }

    @Override
    ElementIndexModifier createModifierWithMetadata(DomNode top, ChangeType change, MetadataEntry metadataEntry) {
        // With a metadata entry, a modifier is produced only when some spec in the path is a
        // metadata spec whose local name equals the entry key. Otherwise null is returned and this
        // index ignores the change.
        if (metadataEntry != null) {
            PathSpec spec = getPathIndexSpec();
            boolean hasMetadata = false;
            for (PathSpec s : spec.collectSpecs()) {
                if (s.isMetadata() && s.getLocalName().equals(metadataEntry.getKey())) {
                    hasMetadata = true;
                    break;
                }
            }
            if (!hasMetadata)
                return null;
        }
        return new PathValueIndexBase.StrategyModifier(top, change, this, metadataEntry, new ElementChangeHandler(hasVersionInfo()));
    }

    @Override
    public ElementIndexModifier createModifierInConstruction(DomNode top, ChangeType change, MetadataEntry entry, MinetraIndexInConstruction iic) {
        // Target the index in construction without removing existing keys before adding.
        return new PathValueIndexBase.StrategyModifier(top, change, this, false, entry, new ElementChangeHandler(hasVersionInfo()), iic);
    }

    @Override
    ElementIndexModifier createCachedModifier(IndexCache cache) {
        return new PathValueIndexBase.CacheAddModifier(this, cache);
    }

    @Override
    ElementIndexModifier createRemoveModifier(DomNode top, ChangeType change) {
        // Removal goes through a range-update dispatcher instead of the element-change one.
        return new PathValueIndexBase.StrategyModifier(top, change, this, null, new UpdateRangeHandler(hasVersionInfo()));
    }

    @Override
    ElementIndexModifier createPreviousVersionModifier(DomBasicLibraryChild previousVersionDoc, DeletedVersion deletedVersion) {
        // The previous-version document is walked as an ADD, and the delete-version dispatcher
        // decides what each element contributes.
        return new PathValueIndexBase.StrategyModifier(previousVersionDoc, ChangeType.ADD, this, null,
                new DeleteVersionHandler(hasVersionInfo(), deletedVersion));
    }

    @Override
    ElementIndexModifier createCurrentVersionModifier(DomBasicLibraryChild currentVersionDoc, DeletedVersion deletedVersion) {
        IndexChangeDispatcher updateStrategy = new SingleVersionRemover(hasVersionInfo(), deletedVersion);
        return new PathValueIndexBase.StrategyModifier(currentVersionDoc, ChangeType.ADD, this, null, updateStrategy);
    }

    public void addCompositeKey(final CompositePostingImpl tree, final long indexValue, final boolean addNow, final ComparableRange<Date> dateRange, final boolean noLogging) {
        // Valid only for implementation type 3, whose index base is an ExternalIndex. When addNow
        // is false, the keys are removed by value and dateRange and noLogging are not used.
        assert getImplementationType() == 3;

        ExternalIndex ibase = (ExternalIndex) getIndexBase();
        if (addNow) {
            ibase.externalIndexAddCompositeKeys(tree, indexValue, dateRange, noLogging);
        } else {
            ibase.removeCompositeKeys(tree, indexValue);
        }
    }

    @Override
    String getTypeName() {
        return "pathvalueindex";
    }

    public IndexDescriptor createDescriptor() {
        return new PathValueIndexDescriptor(this);
    }

    @Override
    public ElementResolver getElementResolver() {
        return createDescriptor();
    }

    private static final class PathValueIndexDescriptor extends IndexDescriptor {

        private PathValueIndexDescriptor(PathValueIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf toElement(MinetraDocumentIf doc) {
            MinetraElementIf elem = super.toElement(doc);
            // The descriptor element carries the index path as an extra attribute.
            elem.setAttribute("path", ((PathValueIndex) getIndex()).getPathIndexPath());
            return elem;
        }

        @Override
        protected List<Object> getCharacteristicVector() {
            List<Object> vector = super.getCharacteristicVector();
            String path = ((PathValueIndex) getIndex()).getPathIndexPath();
            // The path string is appended to the base vector.
            vector.add(path);
            return vector;
        }

    }

    /**
     * Keeps only the results whose nodes at the check path match the full-text query.
     */
    private static class FullTextPathIterator implements Iterator {
        private final Iterator<XQueryValue> wrappedIterator;
        private final String checkPath;
        private final FtsIndexAccess fullTextQuery;
        private final FTSpecBase ftSpec;
        /**
         * Result that has been accepted but not yet returned; null means nothing is buffered.
         */
        private XQueryValue nextMatch;

        FullTextPathIterator(Iterator<XQueryValue> wrappee, String fullTextCheckPath, FtsIndexAccess fullTextQuery, FTSpecBase ftSpec) {
            wrappedIterator = wrappee;
            checkPath = fullTextCheckPath;
            this.fullTextQuery = fullTextQuery;
            this.ftSpec = ftSpec;
            nextMatch = null;
        }

        private void advance() {
            // Returns early when a match is buffered, so repeated hasNext calls do not consume
            // further results.
            if (nextMatch != null) return;

            while (wrappedIterator.hasNext()) {
                XQueryValue node = wrappedIterator.next();
                // A result whose check path yields no node is dropped. A result with exactly one
                // node is kept without scoring. With two or more nodes, each node is tokenized,
                // built into a posting index and scored in turn, and the first score other than
                // -1.0 keeps the result. For nodes t1 scoring -1.0 and t2 scoring 0.5, the result
                // is kept on t2.
                Iterator<? extends MinetraXQueryValueIf> filterResult = node.getDomNode().executeXQuery(checkPath);
                if (filterResult.hasNext()) {
                    MinetraNodeIf text = filterResult.next().asNode();
                    if (filterResult.hasNext()) {
                        do {
                            List<TermWithPosition> list = ftSpec.tokenizeNodes((DomElement) text, null, true, true).getTerms(FullTextInclusion.INCLUDE);
                            PostingIndex index = PostingIndex.fromTerms(list, ftSpec.usesStartEndFlags());
                            if (index.score(fullTextQuery) != -1.0d) {
                                nextMatch = node;
                                return;
                            }
                            text = filterResult.hasNext() ? filterResult.next().asNode() : null;
                        } while (text != null);
                    } else {
                        nextMatch = node;
                        return;
                    }
                }
            }
        }

        @Override
        public boolean hasNext() {
            advance();
            return (nextMatch != null);
        }

        public XQueryValue nextNode() {
            advance();
            XQueryValue node = nextMatch;
            // Clearing the buffer lets the next advance fetch a new match; once the source is used
            // up, this returns null.
            nextMatch = null;
            return node;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            // Raw Iterator entry point that delegates to nextNode.
            return nextNode();
        }
    }

}
