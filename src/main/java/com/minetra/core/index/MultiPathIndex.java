/*
 * Wraps an external Lucene-backed index as a multi-path index. create validates the path and
 * sub-path configuration, creates a head MultiPathNode, and attaches the index together with its
 * configuration. At run time the stored configuration is loaded lazily and cached, and queries,
 * warmup and background tasks are delegated to the index returned by getIndexBase. The modifiers
 * produced here use isCompatibleWith to decide whether another multi-path index can share their
 * work. MultiPathSerializer turns the configuration into a characteristic vector and an XML
 * element.
 */
package com.minetra.core.index;

import com.minetra.core.Loggers;
import com.minetra.core.index.external.SubPathValidator;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.index.external.MinetraMultiPathRestrictedConfig;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.Page;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.subpath.SubPathOptimizer;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.LuceneIndexUtils;
import com.minetra.xDB_10_3_0.MetadataEntry;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.slf4j.Logger;

/**
 * A multi-path index that encompasses a Lucene index internally.
 *
 */
public class MultiPathIndex extends StoredNodeRecord implements FullTextSearchable {
    /**
     * Created lazily by getAnalyzer from the configured class name and the analyzer option bits;
     * null until first use.
     */
    private Analyzer analyzer;
    /**
     * Cached result of isUnique; null means not yet computed.
     */
    private Boolean facetsEnabled;
    /**
     * Cached configuration built by getConfiguration; null until first use.
     */
    private MinetraExternalIndexConfigurationIf configuration;
    private static final Logger logger = Loggers.getQueryLogger();

    public MultiPathIndex(Page page, int slot) {
        super(page, slot);
    }

    private MinetraExternalIndexConfigurationIf getConfiguration() {
        if (configuration == null) {
            // The stored XML configuration is wrapped with the session and the Lucene index's info
            // record, so getIndexBase must already return an ExternalIndex at the first call.
            MinetraExternalIndexConfigurationIf config = SubPathXmlConfiguration.getIndexConfiguration(this);
            ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
            configuration = new MinetraMultiPathRestrictedConfig(config, getSession(), luceneIndex.getInfoRecord());
        }
        return configuration;
    }

    static MultiPathIndex create(SegmentBackedNode context, String name, String path,
            MinetraExternalIndexConfigurationIf pluginConf) {
        MinetraExternalIndexConfigurationIf configuration;
        if (pluginConf != null) {
            configuration = pluginConf;
        } else {
            configuration = new MinetraMultiPathConfiguration();
            MinetraSubPathIf sp = configuration.createSubPathIfInstance();
            sp.getOptions().add(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
            configuration.getSubPaths().put("//*", sp);
        }
        PathSpec spec = PathSpec.parse(path, true);
        // The path is validated before the full-text spec and type are set on it, because
        // validatePath rejects a spec that already has either; setting them first would always
        // fail.
        validatePath(spec, path);
        // Every sub-path is validated, and an invalid one stops creation before the index record
        // is created.
        for (Map.Entry<String, MinetraSubPathIf> entry : configuration.getSubPaths().entrySet()) {
            SubPathValidator.validateSubPath(entry.getKey(), entry.getValue());
        }
        Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions = configuration.getAnalyzerOptions();
        int ftOptions = analyzerOptionFlags(analyzerOptions);
        FTSpecBase ftSpec = new FTSpecBase(ftOptions, configuration.getAnalyzer());
        spec.setFullText(ftSpec);
        spec.setType(4096);
        // The index record is created before its head node and then linked to it through
        // setTypeRef. onInitialized runs before attach, so subclasses see the linked head node
        // before the configuration is attached.
        MultiPathIndex index = create(context, 13, name);
        MultiPathNode head = MultiPathNode.create(context, spec);
        index.setTypeRef(head);
        index.onInitialized();
        index.attach(context, context.getSegmentRefObject(), configuration);
        return index;
    }

    private static void validatePath(PathSpec spec, String path) {
        if (spec.hasFullText()) {
            throw new MinetraException(1015, path, "cannot have an explicit Full text on a multi path index");
        }
        if (spec.getType() != 0) {
            throw new MinetraException(1015, path, "cannot have an explicit type on a multi path index");
        }
        // Rejects a child path that has its own nested path.
        if (spec.getChildPath() != null && ((PathSpec) spec.getChildPath()).getNestedPath() != null) {
            throw new MinetraException(1015, path, "Multi path indexes can only have simple single paths");
        }

        // Checked on the raw string, so for example "/a[b]" fails on '[' even though the parse
        // above accepted it.
        String[] prohibited = {"[", "]", "<", ">"};
        for (String c : prohibited) {
            if (path.indexOf(c) != -1) {
                throw new MinetraException(1015, path, "multi-path index path cannot contain '" + c + "'");
            }
        }
    }

    private static int analyzerOptionFlags(Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions) {
        // Maps each of the two analyzer options to its own bit; an empty set gives 0, and both
        // options together give 0x60000000.
        int ftOptions = 0;
        if (analyzerOptions.contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_ADJUST_TO_LOWERCASE)) {
            ftOptions |= 0x20000000;
        }
        if (analyzerOptions.contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS)) {
            ftOptions |= 0x40000000;
        }
        return ftOptions;
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each optional section below begins with "', ", which closes the quote opened by the
        // previous value; the path opens the first one.
        sb.append("Multi-Path index [path='");
        sb.append(getPathIndexPath());

        MinetraExternalIndexConfigurationIf configuration = getConfiguration();

        if (configuration.getAnalyzer() != null) {
            sb.append("', analyzer='");
            sb.append(configuration.getAnalyzer());
        }
        if (configuration.getScoreCustomizer() != null) {
            sb.append("', scoreCustomizer='");
            sb.append(configuration.getScoreCustomizer());
        }

        if (configuration.getStoragePath() != null) {
            sb.append("', storage-path='");
            sb.append(configuration.getStoragePath());
        }

        if (configuration.getFinalMergeSchedule() != null) {
            sb.append("', final-merge-schedule='");
            sb.append(configuration.getFinalMergeSchedule());
        }

        if (!configuration.getAnalyzerOptions().isEmpty()) {
            sb.append("', analyzer-options='" + configuration.getAnalyzerOptions());
        }

        sb.append("', [");
        Map<String, MinetraSubPathIf> sps = configuration.getSubPaths();
        for (Map.Entry<String, MinetraSubPathIf> entry : sps.entrySet()) {
            sb.append("[subpath='" + entry.getKey() + "' ");
            // Every sub-path, including the last, is followed by "], " before the closing "]]".
            sb.append(entry.getValue().toString() + "], ");
        }
        sb.append("]]");
        return sb.toString();
    }

    @Override
    ElementIndexModifier createCacheModifier(MemoryBudgetCache cache) {
        return new CacheModifier(this, cache);
    }

    @Override
    ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType change) {
        // The null argument selects the TopModifier constructor that takes a MetadataEntry, since
        // the boolean overload cannot accept null.
        return new TopModifier(top, change, this, null);
    }

    ElementIndexModifier createConstructionModifier(DomNode top, MinetraIndex.ChangeType change, InConstructionMultiPathModifier modifier) {
        // Returns a plain DirectIndexModifier bound to the given in-construction modifier, without
        // the isCompatibleWith check that TopModifier adds.
        return new MultiPathIndexModifiers.DirectIndexModifier(top, change, modifier, null);
    }

    /**
     * Creates a TopModifier that first removes the top element from the index before adding it again.
     *
     * @param top The top element to add to the index
     * @param change The kind of change to apply.
     *
     * @return The create ElementIndexModifier instance.
     */
    public ElementIndexModifier createTopModifier(DomNode top, MinetraIndex.ChangeType change) {
        return new TopModifier(top, change, this, true);
    }

    @Override
    public void delete() {
        // Starts at the head node and follows getNextNode, reading the next node before each
        // release; the do-while requires a non-null head node.
        MultiPathNode node = getHeadNode();
        do {
            MultiPathNode next = node.getNextNode();
            node.release();
            node = next;
        } while (node != null);
        // All chained nodes are released before the index record itself is deleted.
        super.delete();
    }

    /**
     * This method is called when the index object has been created and initialized.
     * Subclasses can override this method. To initialize and build the index's
     * internal data structures.
     */
    protected void onInitialized() {
    }

    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        return getConfiguration();
    }

    @Override
    public int getFtiIndex() {
        return 0;
    }

    @Override
    public Iterator<Item> filter(Iterator<Item> result, TokenSource2 query) {
        // The input iterator is returned unchanged, so no extra filtering is applied.
        return result;
    }

    @Override
    public boolean getAllowLeadingWildcard() {
        return false;
    }

    @Override
    public void optimizeExternally(List<ExternallyOptimizedConditionIf> conditions,
            List<ExternallyOptimizedOrderByClauseIf> clauses, ExternalOptimizerDebugIf optimizerDebug) {
        logger.debug("{}", LuceneIndexUtils.formatMessage(LucenePluginLogTraces.LogTraces.TC, getSession().getTransactionId(), getName()));
        // The last argument is true when external optimization is disabled in the server
        // configuration. The two debug traces bracket the optimization and carry the transaction
        // id and the index name.
        SubPathOptimizer.optimize(conditions, clauses, optimizerDebug, getConfiguration().getSubPaths(),
                !getSession().getServer().getServerConfiguration().isExternalOptimizationEnabled());
        logger.debug("{}", LuceneIndexUtils.formatMessage(LucenePluginLogTraces.LogTraces.TD, getSession().getTransactionId(), getName()));
    }

    @Override
    public Analyzer getAnalyzer() {
        if (analyzer == null) {
            MinetraExternalIndexConfigurationIf conf = getConfiguration();
            String classname = conf.getAnalyzer();
            // Uses the same option-bit mapping that create used when building the full-text spec,
            // so query analysis applies the same lowercase and stopword settings.
            int ftOpt = MultiPathIndex.analyzerOptionFlags(conf.getAnalyzerOptions());
            analyzer = FTSpecBase.createAnalyzer(getSession(), classname, ftOpt);
        }
        return analyzer;
    }

    @Override
    MinetraExternalIndexConfigurationIf getPluginConfig() {
        // The cast holds because getMultiPathIndexConfiguration returns the object built by
        // getConfiguration.
        return (MinetraExternalIndexConfigurationIf) getMultiPathIndexConfiguration();
    }

    @Override
    public final FullTextResults executeExternally(List<ExternallyOptimizableConditionIf> conditions,
            List<OrderByClauseIf> clauses, List<List<PathStep>> indexPathsValues, int resultsWindowSize,
            ExternalOptimizerDebugIf debug, boolean needParallelism, boolean orderByScore) {
        // Passes debug before resultsWindowSize, the order the index base's method takes them in.
        return getIndexBase().executeExternally(conditions, clauses, indexPathsValues, debug, resultsWindowSize,
                needParallelism, orderByScore);
    }

    @Override
    String getTypeName() {
        return "multipathindex";
    }

    @Override
    public boolean isExternallyOptimized() {
        return true;
    }

    @Override
    public boolean isUnique() {
        // Computed once. If any sub-path returns contents, the answer is whether the Lucene
        // index's compression mapping is mergeable; otherwise it is true. For example, sub-paths
        // that have only FULL_TEXT_SEARCH give true without consulting the Lucene index.
        if (facetsEnabled == null) {
            boolean usesFacets = false;
            for (MinetraSubPathIf sp : getMultiPathIndexConfiguration().getSubPaths().values()) {
                Set<MinetraSubPathIf.SubPathOptions> options = sp.getOptions();
                if (options.contains(MinetraSubPathIf.SubPathOptions.RETURNING_CONTENTS)) {
                    usesFacets = true;
                    break;
                }
            }
            if (usesFacets) {
                ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
                facetsEnabled = luceneIndex.isCompressionMappingMergeable();
            } else {
                facetsEnabled = Boolean.TRUE;
            }
        }
        return facetsEnabled;
    }

    @Override
    public MinetraIndex.IndexDescriptor getElementProvider() {
        return new MultiPathIndex.MultiPathSerializer(this);
    }

    private static final class MultiPathSerializer extends MinetraIndex.IndexDescriptor {

        private MultiPathSerializer(MultiPathIndex index) {
            super(index);
        }

        @Override
        protected List<Object> getCharacteristicVector() {
            List<Object> vector = super.getCharacteristicVector();

            // The path comes first, followed by the sub-paths in key order.
            String path = ((MultiPathIndex) getIndex()).getPathIndexPath();
            vector.add(path);

            MinetraMultiPathIndexConfigurationIf conf = ((MultiPathIndex) getIndex()).getMultiPathIndexConfiguration();

            Map<String, MinetraSubPathIf> configList = conf.getSubPaths();
            // Polling a priority queue yields the sub-path keys in natural string order, so the
            // vector does not depend on the map's iteration order; for keys "//b" and "//a", the
            // sub-path for "//a" is added first. Only the sub-path objects are added, not their
            // keys.
            PriorityQueue<String> pq = new PriorityQueue<>(configList.keySet());
            while (!pq.isEmpty()) {
                String key = pq.poll();
                MinetraSubPathIf subPath = configList.get(key);
                vector.add(subPath);
            }
            // The score customizer, analyzer and analyzer options are appended even when null or
            // empty, which keeps vector positions fixed.
            vector.add(conf.getScoreCustomizer());
            vector.add(conf.getAnalyzer());
            vector.add(conf.getAnalyzerOptions());
            return vector;
        }

        @Override
        public MinetraElementIf elementFor(MinetraDocumentIf doc) {
            MinetraElementIf elem = super.elementFor(doc);
            elem.setAttribute("path", ((MultiPathIndex) getIndex()).getPathIndexPath());
            MinetraMultiPathIndexConfigurationIf conf = ((MultiPathIndex) getIndex()).getMultiPathIndexConfiguration();

            // Optional settings become attributes only when they are set, while lowercase and
            // stopwords are always written as "true" or "false".
            if (conf.getAnalyzer() != null) {
                elem.setAttribute("analyzer", conf.getAnalyzer());
            }
            if (conf.getScoreCustomizer() != null) {
                elem.setAttribute("scorecustomizer", conf.getScoreCustomizer());
            }

            if (conf.getFinalMergeSchedule() != null) {
                elem.setAttribute("finalmergeschedule", conf.getFinalMergeSchedule());
            }

            // The storage path exists only on the external configuration interface, hence the type
            // check.
            if (conf instanceof MinetraExternalIndexConfigurationIf) {
                MinetraExternalIndexConfigurationIf extConf = (MinetraExternalIndexConfigurationIf) conf;
                if (extConf.getStoragePath() != null) {
                    elem.setAttribute("storagepath", extConf.getStoragePath());
                }
            }

            elem.setAttribute("lowercase", String.valueOf(conf.getAnalyzerOptions().contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_ADJUST_TO_LOWERCASE)));
            elem.setAttribute("stopwords", String.valueOf(conf.getAnalyzerOptions().contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS)));

            // Each sub-path becomes a child element with its xpath, its score boost, its
            // lowercased type and one "true" attribute per option it has.
            for (Map.Entry<String, MinetraSubPathIf> entry : conf.getSubPaths().entrySet()) {
                MinetraElementIf sp = doc.createElement("subpath");
                MinetraSubPathIf sp0 = entry.getValue();
                sp.setAttribute("xpath", entry.getKey());
                sp.setAttribute("scoreboost", String.valueOf(sp0.getScoreBoost()));
                sp.setAttribute("type", ValueIndex.typeToString(sp0.getType()).toLowerCase());

                for (MinetraSubPathIf.SubPathOptions opt : sp0.getOptions()) {
                    switch (opt) {
                        case COMPRESS:
                            sp.setAttribute("compress", "true");
                            break;
                        case FULL_TEXT_SEARCH:
                            sp.setAttribute("fulltextsearch", "true");
                            break;
                        case VALUE_COMPARISON:
                            sp.setAttribute("valuecomparison", "true");
                            break;
                        case ENUMERATE_REPEATING_ELEMENTS:
                            sp.setAttribute("enumerateelements", "true");
                            break;
                        case INCLUDE_DESCENDANTS:
                            sp.setAttribute("includedescendants", "true");
                            break;
                        case LEADING_WILDCARD:
                            sp.setAttribute("leadingwildcard", "true");
                            break;
                        case RETURNING_CONTENTS:
                            sp.setAttribute("returningcontents", "true");
                            break;
                        case START_END_MARKERS:
                            sp.setAttribute("startendmarkers", "true");
                            break;
                        case SORTABLE:
                            sp.setAttribute("sortable", "true");
                            break;
                        default:
                            // An option with no case here stops serialization with an exception
                            // instead of being dropped.
                            throw new MinetraException(2, opt + " is unhandled!");
                    }
                }
                elem.appendChild(sp);
            }

            return elem;
        }
    }

    @Override
    public void setName(String name) {
        // Checked only when assertions are enabled.
        assert name != null;
        super.setName(name);
    }

    @Override
    public void warmup(Collection<String> extensions, PrintWriter pw) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        luceneIndex.warmup(extensions, pw);
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode triggerTask(MinetraMultiPathIndexIf.TaskType type) {
        // Triggering always runs the task asynchronously; controlTask lets the caller choose.
        return controlTask(type, false);
    }

    public MinetraMultiPathIndexIf.TaskOpCode controlTask(MinetraMultiPathIndexIf.TaskType type, boolean synchronous) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        return luceneIndex.controlTask(type, synchronous);
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        return luceneIndex.killTask(type);
    }

    @Override
    public Iterable<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        return luceneIndex.getTaskStats(type);
    }

    private boolean isCompatibleWith(MultiPathIndex otherIndex) {
        // Leading-wildcard use is checked on both indexes, and the other index is scanned only if
        // this one has none.
        boolean usesLeadingWildcard = false;
        for (MinetraSubPathIf sp : getMultiPathIndexConfiguration().getSubPaths().values()) {
            Set<MinetraSubPathIf.SubPathOptions> options = sp.getOptions();
            if (options.contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD)) {
                usesLeadingWildcard = true;
            }
        }
        if (!usesLeadingWildcard) {
            for (MinetraSubPathIf sp : otherIndex.getMultiPathIndexConfiguration().getSubPaths().values()) {
                Set<MinetraSubPathIf.SubPathOptions> options = sp.getOptions();
                if (options.contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD)) {
                    usesLeadingWildcard = true;
                }
            }
        }

        if (usesLeadingWildcard) {
            ExternalIndex thisLuceneIndex = (ExternalIndex) getIndexBase();
            String thisIndexVersion = thisLuceneIndex.getVersion();
            ExternalIndex targetLuceneIndex = (ExternalIndex) otherIndex.getIndexBase();
            String targetIndexVersion = targetLuceneIndex.getVersion();
            // The XOR makes the indexes incompatible only when exactly one of them reports version
            // "1.0". For example, "1.0" paired with any other version gives false, while two "1.0"
            // indexes, or two indexes that are both not "1.0", stay compatible.
            if (thisIndexVersion.equals("1.0") ^
                    targetIndexVersion.equals("1.0")) {
                return false;
            }
        }
        // Without leading wildcards on either side, indexes are compatible regardless of version.
        return true;
    }

    private final class CacheModifier extends MultiPathIndexModifiers.CachingIndexModifier {

        private CacheModifier(MultiPathIndex index, MemoryBudgetCache cache) {
            super(index, cache);
        }

        @Override
        public boolean matches(AbstractIndex index0) {
            // The cast below needs a MultiPathIndex, and the assertion checks for one only when
            // assertions are enabled.
            assert index0 instanceof MultiPathIndex;
            // Sharing requires both the parent match and version compatibility between the
            // enclosing index and the other one.
            return super.matches(index0) &&
                    isCompatibleWith((MultiPathIndex) index0);
        }
    }

    private final class TopModifier extends MultiPathIndexModifiers.DirectIndexModifier {

        /**
         * Used by createTopModifier to remove the top element before adding it again.
         */
        private TopModifier(DomNode top, MinetraIndex.ChangeType change, MultiPathIndex index, boolean removeBeforeAdding) {
            super(top, change, index, removeBeforeAdding);
        }

        /**
         * Used by createModifier with a null metadata entry.
         */
        private TopModifier(DomNode top, MinetraIndex.ChangeType change, MultiPathIndex index, MetadataEntry metadataEntry) {
            super(top, change, index, metadataEntry);
        }

        @Override
        public boolean matches(AbstractIndex index0) {
            assert index0 instanceof MultiPathIndex;
            // Same rule as CacheModifier: the parent match plus isCompatibleWith against the
            // enclosing index.
            return super.matches(index0) &&
                    isCompatibleWith((MultiPathIndex) index0);
        }
    }
}
