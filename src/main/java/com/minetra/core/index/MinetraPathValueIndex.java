/*
 * Path value index with optional full-text support on one of its keys. Creation stores the parsed
 * path spec as a node list. fullTextInit then finds the full-text key and caches its phrase,
 * scoring and start/end-flag settings, which hasPosition, hasTextLength and includeStartEndFlags
 * report. Query results can be wrapped in FTPathFilter, which re-tokenizes each candidate's texts
 * and keeps a node only if one text alone matches the query. Changes arrive through the base class
 * modifiers. The multipath task operations all throw error 9120.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class MinetraPathValueIndex extends MinetraPathValueIndexStore implements MinetraFullTextIndexIf {


    /**
     * These three flags are set only by fullTextInit from the full-text key spec and stay false
     * when no key is full-text.
     */
    private boolean supportPhrases;
    private boolean supportScoring;
    private boolean supportStartEndFlag;


    /**
     * Position of the single full-text key within the key specs when getKeyType is 12, otherwise
     * -1.
     */
    private int ftiIndex;

    public MinetraPathValueIndex(Page header, int oid) {
        super(header, oid);
        // A null header, or no stored spec list yet, means the index is still being created;
        // createMinetraPathValueIndex calls fullTextInit itself once the spec is stored.
        if (header != null && getSpecListHead() != null)
            fullTextInit();
    }


    /**
     * Order matters: the index object is created first, then the spec list is stored and linked,
     * and only then can fullTextInit read the spec before init runs.
     */
    static MinetraPathValueIndex createMinetraPathValueIndex(DomLibraryChild context, String name, int options, String path, MinetraExternalIndexConfigurationIf currentPluginConfiguration) {

        PISpec spec = PISpec.valueOf(path);
        // Uses key type 12, the same value getKeyType returns when the spec has more than one key.
        MinetraPathValueIndex index = MinetraPathValueIndexStore.createMinetraPathValueIndex(context, 12, name, options, serializeConfiguration(currentPluginConfiguration));

        PISpecNode head = PISpecNode.store(context, spec);
        index.setSpecListHead(head);
        index.fullTextInit();

        index.init(context
                , context.getChildSegment()
                , currentPluginConfiguration
        );

        return index;
    }


    @Override
    protected void fullTextInit() {
        // Reset on every call so a spec without a full-text key leaves -1.
        ftiIndex = -1;
        if (getPathIndexSpec().hasFullTextInSubtree()) {
            if (getKeyType() == 12) {
                List<PISpec> keySpecs = getPathIndexSpec().getKeySpecs();
                // Example: for key specs [string, fulltext, fulltext], i=1 sets ftiIndex to 1 and
                // copies its flags, then i=2 finds ftiIndex already set and throws.
                for (int i = 0; i < keySpecs.size(); i++) {
                    PISpec keySpec = keySpecs.get(i);
                    if (keySpec.isFullText()) {
                        if (ftiIndex != -1)
                            throw new UnsupportedOperationException("Full-text search in path indexes with multiple full-text fields not supported: " + getPathIndexSpec());
                        ftiIndex = i;
                        final FTSpecBase fullTextInfo = keySpec.getFullTextInfo();
                        supportPhrases = fullTextInfo.supportPhrases();
                        supportScoring = fullTextInfo.supportScoring();
                        supportStartEndFlag = fullTextInfo.usesStartEndFlags();
                    }
                }
            } else {
                // With a single key, the flags come from the first key spec and ftiIndex stays -1.
                List<PISpec> keySpecs = getPathIndexSpec().getKeySpecs();
                final FTSpecBase fullTextInfo = keySpecs.get(0).getFullTextInfo();
                supportPhrases = fullTextInfo.supportPhrases();
                supportScoring = fullTextInfo.supportScoring();
                supportStartEndFlag = fullTextInfo.usesStartEndFlags();
            }
        }
    }

    @Override
    public int getFtiIndex() {
        return ftiIndex;
    }

    @Override
    public Iterator<XQueryValueIf> filterDuplicateKeys(Iterator<XQueryValueIf> result, FullTextQuery query) {
        // Filtering is needed only when the path has a descendant step and the query has a
        // conjunction; otherwise the results pass through unchanged.
        if (getPathIndexSpec().hasDescendantStep() && query.containsConjunction())
            return new FTPathFilter(result, getPathIndexSpec().getRelativePath(), query, getFTSpec());
        return result;
    }


    /**
     * Lazy filter holding at most one accepted node ahead of the caller in nextNode.
     */
    private static class FTPathFilter implements Iterator<XQueryValueIf> {

        private final Iterator<XQueryValueIf> wrappee;
        private final String fullTextCheckPath;
        private final FullTextQuery fullTextQuery;
        private final FTSpecBase ftSpec;
        private XQueryValueIf nextNode;

        FTPathFilter(Iterator<XQueryValueIf> wrappee, String fullTextCheckPath, FullTextQuery fullTextQuery, FTSpecBase ftSpec) {
            this.wrappee = wrappee;
            this.fullTextCheckPath = fullTextCheckPath;
            this.fullTextQuery = fullTextQuery;
            this.ftSpec = ftSpec;
            nextNode = null;
        }


        /**
         * Does nothing while a node is already buffered, so repeated hasNext calls do not consume
         * input.
         */
        private void checkNextNode() {
            if (nextNode != null)
                return;

            while (wrappee.hasNext()) {
                final XQueryValueIf node = wrappee.next();
                // Evaluates the relative path from each candidate to get the texts it contains; a
                // candidate with none is dropped.
                Iterator<? extends MinetraXQueryValueIf> filterResult = node.asNode().executeXQuery(fullTextCheckPath);

                if (filterResult.hasNext()) {
                    MinetraNodeIf text = filterResult.next().asNode();
                    if (!filterResult.hasNext()) {
                        // With exactly one text, the node is accepted without re-checking.
                        nextNode = node; // Single candidate text: accepted without re-checking
                        return;
                    }
                    // Each text is tokenized and searched as its own one-text index, so all query
                    // terms must match within a single text; a node with no matching text is
                    // skipped.
                    do {
                        final List<TermWithPosition> list = ftSpec.tokenizeNodeWithLuceneAnalyzer((DomElement) text, null, true, true)
                                .getTermList(FTSpecBase.Modifications.FullTextInclusion.INCLUDE);
                        SingleTermFullTextIndex index = SingleTermFullTextIndex.createFromTermList(list, ftSpec.includeStartEndFlags());
                        if (index.fullTextSearch(fullTextQuery) != -1) {
                            nextNode = node;
                            return;
                        }
                        text = filterResult.hasNext() ? filterResult.next().asNode() : null;
                    } while (text != null);
                }

            }
        }

        public boolean hasNext() {
            checkNextNode();
            return nextNode != null;
        }

        /**
         * Once the input is exhausted, this returns null instead of throwing
         * NoSuchElementException.
         */
        public XQueryValueIf next() {
            checkNextNode();
            final XQueryValueIf node = nextNode;
            nextNode = null;
            return node;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Depth-first search: the spec itself, then its first child subtree, then its following
     * siblings, giving the first full-text info found or null.
     */
    private static FTSpecBase getFTSpecPrivate(PISpec spec) {
        if (spec == null)
            return null;
        if (spec.isFullText())
            return spec.getFullTextInfo();
        else {
            FTSpecBase fts = getFTSpecPrivate(spec.getFirstChildValue());
            if (fts == null) {
                fts = getFTSpecPrivate(spec.getNextSiblingValue());
            }
            return fts;
        }
    }

    protected FTSpecBase getFTSpec() {
        return getFTSpecPrivate(getPathIndexSpec());
    }


    @Override
    public Analyzer getAnalyzer() {
        FTSpecBase spec = getFTSpec();
        return spec.getAnalyzer(getSession());
    }

    @Override
    public boolean getAllowLeadingWildcard() {
        // Reads one bit of the full-text options; with no full-text spec the options are 0, so the
        // result is false.
        return (getFullTextOptions() & 0x1000000) != 0;
    }

    private int getFullTextOptions() {
        FTSpecBase spec = getFTSpec();
        return spec == null ? 0 : spec.getFullTextOptions();
    }

    public int getOptions() {
        // Full-text option bits are merged in only when the spec has a full-text key.
        if (getPathIndexSpec().hasFullTextInSubtree())
            return super.getOptions() | getFullTextOptions();
        return super.getOptions();
    }

    /**
     * Walks down the first-child chain; if any first child has a sibling, the key is composite
     * (12). Otherwise the leaf's type is mapped through MinetraValueIndex.getKeyType. Example:
     * with a first child that has a sibling, the method returns 12 on that step.
     */
    int getKeyType() {
        PISpec spec = getPathIndexSpec();
        while (spec.getFirstChildValue() != null) {
            spec = spec.getFirstChildValue();
            if (spec.getNextSiblingValue() != null)
                return 12;
        }
        int type = spec.getType();
        int keytype = MinetraValueIndex.getKeyType(type);
        return keytype;
    }

    boolean hasPosition() {
        return supportPhrases;
    }

    @Override
    public boolean includeStartEndFlags() {
        return supportStartEndFlag;
    }

    boolean hasTextLength() {
        return supportScoring;
    }

    public int getType() {
        return 10;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Path value index [").append(getPathIndexPath());
        if (getPathIndexSpec().hasFullTextInSubtree()) {
            String analyzerClassName = getFTSpec().getAnalyzerClassName();
            if (analyzerClassName != null)
                sb.append(", analyzer = ").append(analyzerClassName);
        }
        sb.append("]");

        return sb.toString();
    }

    void deleteIndex() {
        PISpecNode node = getSpecListHead();
        // The next node is read before the current one is deleted, because deletion would lose the
        // link; the do-while expects a non-null head.
        do {
            PISpecNode next = node.getNextInStorage();
            node.deletePISpecObject();
            node = next;
        } while (node != null);
        super.deleteIndex();
    }

    ElementIndexModifier getUpdateModifier(DomNode top, ChangeType add) {
        return getUpdateModifier(top, add, null);
    }


    @Override
    ElementIndexModifier getUpdateModifier(DomNode top, ChangeType add, MetadataEntry metadataEntry) {
        // A metadata change yields no modifier (null) unless some key spec is a metadata key whose
        // local name equals the entry's key.
        if (metadataEntry != null) {
            PISpec spec = getPathIndexSpec();
            boolean hasMetadata = false;
            for (PISpec s : spec.getKeySpecs()) {
                if (s.isMetadata() && s.getLocalname().equals(metadataEntry.getKey())) {
                    hasMetadata = true;
                    break;
                }
            }
            if (hasMetadata == false)
                return null;
        }


        return new MinetraPathIndexBase.UpdateModifier(top, add, this, metadataEntry);
    }

    ElementIndexModifier getCreationModifier(IndexCreatorCache cache) {
        return new MinetraPathIndexBase.CreationModifier(this, cache);
    }


    /**
     * Valid only for implementation type 3, which is asserted before the index implementation is
     * cast to ExternalIndex; addNow chooses between adding (honouring noLogging) and removing.
     */
    public void addOrRemoveCompositeTree(CompositePostingImpl tree, long indexValue, boolean addNow, boolean noLogging) {
        assert getImplementationType() == 3;


        final ExternalIndex externalIndex = (ExternalIndex) getIndexImpl();

        if (addNow)
            externalIndex.externalIndexAddCompositeKeys(tree, indexValue, noLogging);
        else
            externalIndex.externalIndexRemoveCompositeKeys(tree, indexValue);
    }

    String getTypeName() {
        return "pathvalueindex";
    }

    public IndexDefinitionInfo getIndexDefinitionInfo() {
        return new MinetraPathValueIndexDefinitionInfo(this);
    }

    /**
     * Extends the base definition with the index path, both as the "path" XML attribute and as an
     * extra entry at the end of the characteristic vector.
     */
    private static final class MinetraPathValueIndexDefinitionInfo extends IndexDefinitionInfo {

        private MinetraPathValueIndexDefinitionInfo(MinetraPathValueIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf getXmlDefinition(MinetraDocumentIf doc) {
            final MinetraElementIf elem = super.getXmlDefinition(doc);
            elem.setAttribute("path", ((MinetraPathValueIndex) getIndex()).getPathIndexPath());
            return elem;
        }

        @Override
        protected List<Object> getCharacteristicVector() {
            final List<Object> vector = super.getCharacteristicVector();
            final String path = ((MinetraPathValueIndex) getIndex()).getPathIndexPath();
            vector.add(path);
            return vector;
        }
    }


    @Override
    public void warmup(Collection<String> extensions, PrintWriter pw) {
        throw new MinetraException(9120, "warmup is supported only for multipath index");

    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Operation not supported for path value indexes");

    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode triggerTask(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Cannot start tasks for path-value indexes");

    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Cannot stop tasks for path-value indexes");

    }
}
