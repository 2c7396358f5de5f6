/*
 * Manages a multi-path index whose values are held in an external full-text index, described by
 * one base path plus a map from subpath expressions to option sets. createIndex validates the base
 * path and every subpath, then builds the persisted path spec and the index; afterwards the stored
 * configuration is read on first use and cached, as are the analyzer and the enabled flag. During
 * updates, PathIndexModifier turns each subpath into a chain of PathStepSpec steps and wraps each
 * chain in a SpecMatcher inside one MatcherSet. PathMatcher then walks the DOM, pairing every
 * matchNode with an exitNode in reverse order so the per-node stacks stay balanced, to decide
 * whether a node must be reindexed. Query optimization, external search, background tasks and
 * warmup are forwarded to the ExternalIndex behind getIndexBase, and MultiPathIndexDescriptor
 * describes the configuration as a comparison vector and as an XML element.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.index.external.MinetraMultiPathRestrictedConfig;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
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
import com.minetra.lucene.subpath.SubPathUtils;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.slf4j.Logger;
import org.w3c.dom.Node;

/**
 * Three values are derived on first use and kept: configuration, analyzer and the enabled flag. No
 * method in this class resets them, so a configuration change after the first access is not seen
 * by an existing instance.
 */
public class MinetraMultiPathIndex extends PagedIndexBase implements FullTextIndexable, MinetraMultiPathIndexIf {

    /**
     * Built by getAnalyzer from the configured analyzer class name and the same option bits
     * createIndex uses; null until first requested.
     */
    private Analyzer analyzer;

    /**
     * Holds the result of isEnabled; null means not computed yet, which is why a Boolean is used
     * instead of a boolean.
     */
    private Boolean cachedUsesFacets;

    /**
     * Set only by getConfiguration, wrapping the deserialized configuration in a
     * MinetraMultiPathRestrictedConfig.
     */
    private MinetraExternalIndexConfigurationIf configuration;

    /**
     * Used only for the query optimization start and end traces in optimizeExternally.
     */
    private static final Logger logger = Loggers.getQueryLogger();

    /**
     * Only records the page and slot in the base; the configuration is not read until
     * getConfiguration runs.
     */
    public MinetraMultiPathIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Get configuration lazily
     *
     * @return deserialized configuration
     */
    private MinetraExternalIndexConfigurationIf getConfiguration() {
        // The first call reads the XML configuration stored for this index; later calls return the
        // cached wrapper.
        if (configuration == null) {
            MinetraExternalIndexConfigurationIf config = SubPathXmlConfiguration.getIndexConfiguration(this);
            // The cast assumes the index base is an ExternalIndex; its index context, together
            // with the session, is handed to the restricted configuration wrapper.
            ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
            configuration = new MinetraMultiPathRestrictedConfig(config, getSession(), luceneIndex.getIndexContext());
        }
        return configuration;
    }

    /**
     * create a new index
     *
     * @param context    context node
     * @param name       name
     * @param path       spec
     * @param pluginConf plugin configuration
     * @return created index
     */
    static MinetraMultiPathIndex createIndex(DomLibraryChild context, String name, String path,
                                           MinetraExternalIndexConfigurationIf pluginConf) {
        // Uses the caller's configuration when given; otherwise builds a default with a single
        // subpath.
        MinetraExternalIndexConfigurationIf configuration;
        if (pluginConf != null) {
            configuration = pluginConf;
        } else {
            configuration = new MinetraMultiPathConfiguration();
            MinetraSubPathIf sp = configuration.createSubPathIfInstance();
            //defaults
            sp.getOptions().add(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
            configuration.getSubPaths().put("//*", sp);
        }
        PathSpec spec = PathSpec.create(path, true);
        // Both the base path and every subpath are checked before create is called, so a rejected
        // path throws before anything is allocated for the index.
        validateSpec(spec, path);
        for (Map.Entry<String, MinetraSubPathIf> entry : configuration.getSubPaths().entrySet()) {
            // Each subpath expression is validated together with its own option set.
            SubPathUtils.validateSubPath(entry.getKey(), entry.getValue());
        }
        // The analyzer options become bit flags and, with the analyzer class name, form the
        // FTSpecBase attached to the path spec.
        Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions = configuration.getAnalyzerOptions();
        int ftOptions = toFtOptions(analyzerOptions);
        FTSpecBase ftSpec = new FTSpecBase(ftOptions, configuration.getAnalyzer());
        spec.setFullTextInfo(ftSpec);
        // The type is set only after validateSpec, which demands that the parsed path carries no
        // explicit type of its own.
        spec.setType(4096);
        int options = 0;
        // Version info is stored only when a caller-supplied configuration asks for it; the
        // default configuration never sets VERSION_INFO.
        if (pluginConf != null && pluginConf.isStoreVersionInfo()) {
            options = MinetraIndexIf.VERSION_INFO;
        }
        // OR keeps VERSION_INFO when both flags apply, giving VERSION_INFO | CONCURRENT.
        if (configuration.isConcurrent()) {
            options |= MinetraIndexIf.CONCURRENT;
        }

        // Allocates the index with the computed option bits; the spec chain, full-text setup and
        // configuration are attached in the steps below.
        MinetraMultiPathIndex index = create(context, 13, name, options);
        // The persistent spec is built under the same context node and linked as the referenced
        // index before initialize runs; deleteIndex later walks this chain from its head.
        PersistentPathSpec head = PersistentPathSpec.fromPathSpec(context, spec);
        index.setReferencedIndex(head);
        // initFullText is an empty override in this class, so this call has no effect here.
        index.initFullText();
        index.initialize(context, context.getSegmentRef(), configuration, false);

        return index;
    }

    /**
     * Rejects four kinds of base path: full text anywhere in the spec subtree, an explicit type,
     * more than one branch, and any of the characters [ ] < >. For example "/doc/item" passes,
     * while "/doc/item[1]" fails on '[' and each failure throws INVALID_PATH naming the path.
     */
    private static void validateSpec(PathSpec spec, String path) {
        if (spec.hasFullTextInSubtree()) {
            throw new MinetraException(MinetraException.INVALID_PATH, path,
                    "cannot have an explicit Full text on a multi path index");
        }
        if (spec.getType() != 0) {
            throw new MinetraException(MinetraException.INVALID_PATH, path,
                    "cannot have an explicit type on a multi path index");
        }
        // A first child that has a next sibling means the path branches into two steps at the same
        // level, which a single simple path cannot have.
        if (spec.getFirstChild() != null && spec.getFirstChild().getNextSibling() != null) {
            throw new MinetraException(MinetraException.INVALID_PATH, path,
                    "Multi path indexes can only have simple single paths");
        }
        // The character test runs on the raw path string, so a bracket or angle bracket is
        // rejected wherever it appears in it.
        String[] prohibited = {"[", "]", "<", ">"};
        for (String c : prohibited) {
            if (path.indexOf(c) != -1) {
                throw new MinetraException(MinetraException.INVALID_PATH, path,
                        "multi-path index path cannot contain '" + c + "'");
            }
        }
    }

    /**
     * Only two analyzer options map to bits; any other option is ignored, and an empty set gives
     * 0. With both present the result is FTI_SA_ADJUST_TO_LOWERCASE |
     * FTI_SA_FILTER_ENGLISH_STOP_WORDS. createIndex and getAnalyzer both call this, so the runtime
     * analyzer gets the same flags as the one used at creation.
     */
    private static int toFtOptions(Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions) {
        int ftOptions = 0;
        if (analyzerOptions.contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_ADJUST_TO_LOWERCASE)) {
            ftOptions = MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE;
        }
        if (analyzerOptions.contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS)) {
            ftOptions |= MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS;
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
            sb.append(entry.getValue().toString() + "], ");
        }
        sb.append("]]");
        return sb.toString();
    }


    /**
     * Modifier for adding entries from an index cache; its canMerge adds the leading-wildcard
     * compatibility check.
     */
    @Override
    ElementIndexModifier createCachedModifier(IndexCache cache) {
        return new CacheIndexModifier(this, cache);
    }

    /**
     * Ordinary change modifier with no metadata entry; whether element changes carry version dates
     * follows hasVersionInfo.
     */
    @Override
    ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType change) {
        return new PathIndexModifier(top, change, this, null,
                new DateRangeMatcher.ElementChangeHandler(hasVersionInfo()));
    }

    /**
     * Same as createModifier but passes true as removeBeforeAdding and carries the metadata entry
     * and the index under construction.
     */
    @Override
    public ElementIndexModifier createModifierInConstruction(DomNode top, MinetraIndex.ChangeType change, MetadataEntry entry, MinetraIndexInConstruction iic) {
        return new PathIndexModifier(top, change, this, true, entry,
                new DateRangeMatcher.ElementChangeHandler(hasVersionInfo()), iic);
    }

    /**
     * Walks the linked chain of persistent path specs from the head. The link is read before
     * deleteAll so traversal does not depend on a node's state after deletion; the do-while
     * assumes a head exists. The base index is deleted only after the whole chain.
     */
    @Override
    public void deleteIndex() {
        PersistentPathSpec node = getHead();
        do {
            PersistentPathSpec next = node.getLinkedObject();
            node.deleteAll();
            node = next;
        } while (node != null);
        super.deleteIndex();
    }

    @Override
    protected void initFullText() {}

    /**
     * Returns the cached configuration, so callers share the same restricted wrapper.
     */
    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        return getConfiguration();
    }

    @Override
    public int getFtiIndex() {
        return 0;
    }

    /**
     * No post-filtering: results from the external index are returned unchanged.
     */
    @Override
    public Iterator<XQueryValue> filterResults(Iterator<XQueryValue> result, FtsIndexAccess query) {
        return result;
    }

    /**
     * Leading wildcards are not allowed at this level; the per-subpath LEADING_WILDCARD option is
     * read by isCompatibleWith.
     */
    @Override
    public boolean getAllowLeadingWildcard() {
        return false;
    }


    /**
     * The traces name the session, or the transaction id when the session has no name. The last
     * optimizer argument is the negation of the server's strict index type check, so with strict
     * checking off the optimizer receives true.
     */
    @Override
    public void optimizeExternally(List<ExternallyOptimizedConditionIf> conditions,
                                   List<ExternallyOptimizedOrderByClauseIf> clauses, ExternalOptimizerDebugIf optimizerDebug) {
        logger.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.QUERY_OPTIMIZATION_START,
                (getSession().getSessionName() == null ? getSession().getTransactionId() : getSession().getSessionName()), getName()));
        SubPathOptimizer.optimize(conditions, clauses, optimizerDebug, getConfiguration().getSubPaths(),
                !getSession().getServer().getLuceneSettings().isStrictIndexTypeCheck());

        logger.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.QUERY_OPTIMIZATION_END,
                (getSession().getSessionName() == null ? getSession().getTransactionId() : getSession().getSessionName()), getName()));
    }

    /**
     * Created once from the configured class name and the option bits from toFtOptions; later
     * calls return the same analyzer.
     */
    @Override
    public Analyzer getAnalyzer() {
        if (analyzer == null) {
            MinetraExternalIndexConfigurationIf conf = getConfiguration();
            String classname = conf.getAnalyzer();
            int ftOpt = toFtOptions(conf.getAnalyzerOptions());
            analyzer = FTSpecBase.createAnalyzer(getSession(), classname, ftOpt);
        }
        return analyzer;
    }

    @Override
    MinetraExternalIndexConfigurationIf getExternalIndexConfiguration() {
        // The cast holds because getMultiPathIndexConfiguration returns getConfiguration(), which
        // is already a MinetraExternalIndexConfigurationIf.
        return (MinetraExternalIndexConfigurationIf) getMultiPathIndexConfiguration();
    }

    @Override
    public final ClosableIterator searchExternally(List<ExternallyOptimizableConditionIf> conditions,
                                                   List<OrderByClauseIf> clauses, List<List<PathStep>> indexPathsValues, int resultsWindowSize,
                                                   ExternalOptimizerDebugIf debug, boolean needParallelism,
                                                   boolean requiresScore, boolean orderByScore) {
        // Forwards everything to the index base; executeExternally takes the debug object before
        // the window size, the reverse of this method's parameter order.
        return getIndexBase().executeExternally(conditions, clauses, indexPathsValues, debug, resultsWindowSize,
                needParallelism, requiresScore, orderByScore);
    }

    @Override
    String getTypeName() {
        return "multipathindex";
    }

    @Override
    public boolean isExternalOptimizable() {
        return true;
    }

    /**
     * The index is enabled unless some subpath uses RETURNING_CONTENTS and the external index
     * reports its compression mapping as not mergeable. With no such subpath the result is true;
     * with one, the result equals isCompressionMappingMergeable(). The loop stops at the first
     * RETURNING_CONTENTS subpath and the answer is cached.
     */
    @Override
    public boolean isEnabled() {
        if (cachedUsesFacets == null) {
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
                cachedUsesFacets = luceneIndex.isCompressionMappingMergeable();
            } else {
                cachedUsesFacets = true;
            }
        }
        return cachedUsesFacets;
    }

    /**
     * Each call builds a new descriptor; getElementResolver returns one of these.
     */
    public MinetraIndex.IndexDescriptor createDescriptor() {
        return new MultiPathIndexDescriptor(this);
    }

    /**
     * The base rename happens first so the external index picks up the new name when updateName
     * runs.
     */
    @Override
    public void setName(String name) {
        assert name != null;
        super.setName(name);
        ((ExternalIndex) getIndexBase()).updateName();
    }

    @Override
    public void warmup(Collection<String> extensions, PrintWriter pw) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        luceneIndex.warmup(extensions, pw);
    }

    /**
     * Starts the task without waiting, through runTask with synchronous false.
     */
    @Override
    public TaskOpCode triggerTask(TaskType type) {
        return runTask(type, false);
    }

    /**
     * Whether the call waits for the task is decided by controlTask through the synchronous flag.
     */
    public TaskOpCode runTask(TaskType type, boolean synchronous) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        return luceneIndex.controlTask(type, synchronous);
    }

    @Override
    public TaskOpCode killTask(TaskType type) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        return luceneIndex.killTask(type);
    }

    @Override
    public Iterable<MinetraMultiPathIndexTaskStatsIf> getTaskStats(TaskType type) {
        ExternalIndex luceneIndex = (ExternalIndex) getIndexBase();
        return luceneIndex.getTaskStats(type);
    }

    /**
     * Returns false only when at least one of the two indexes has a LEADING_WILDCARD subpath and
     * exactly one of the two external indexes reports version "1.0". Both "1.0", or both another
     * version, gives true; with no leading-wildcard subpath anywhere the versions are not read.
     */
    private boolean isCompatibleWith(MinetraMultiPathIndex otherIndex) {
        // Only if either of the indexes use leading wildcards, then we need to check for index version compatibility.
        // Otherwise, all indexes are forward compatible
        boolean usesLeadingWildcard = false;
        for (MinetraSubPathIf sp : getMultiPathIndexConfiguration().getSubPaths().values()) {
            Set<MinetraSubPathIf.SubPathOptions> options = sp.getOptions();
            if (options.contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD)) {
                usesLeadingWildcard = true;
            }
        }
        // The other index is scanned only when this one has no leading-wildcard subpath, since one
        // hit is enough.
        if (!usesLeadingWildcard) {
            for (MinetraSubPathIf sp : otherIndex.getMultiPathIndexConfiguration().getSubPaths().values()) {
                Set<MinetraSubPathIf.SubPathOptions> options = sp.getOptions();
                if (options.contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD)) {
                    usesLeadingWildcard = true;
                }
            }
        }

        // A version 1.0 index is only compatible with another version 1.0 index
        if (usesLeadingWildcard) {
            ExternalIndex thisLuceneIndex = (ExternalIndex) getIndexBase();
            String thisIndexVersion = thisLuceneIndex.getVersion();
            ExternalIndex targetLuceneIndex = (ExternalIndex) otherIndex.getIndexBase();
            String targetIndexVersion = targetLuceneIndex.getVersion();
            // XOR is true only when the two version checks disagree.
            if (thisIndexVersion.equals("1.0") ^ targetIndexVersion.equals("1.0")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removal modifier; the update range handler decides how version date ranges are adjusted for
     * the removed content.
     */
    @Override
    ElementIndexModifier createRemoveModifier(DomNode top, MinetraIndex.ChangeType change) {
        IndexChangeDispatcher updateStrategy = new DateRangeMatcher.UpdateRangeHandler(hasVersionInfo());
        return new PathIndexModifier(top, change, this, null, updateStrategy);
    }

    /**
     * Re-adds the previous version document as an ADD change, letting the delete-version handler
     * apply the deleted version's range.
     */
    @Override
    ElementIndexModifier createPreviousVersionModifier(DomBasicLibraryChild previousVersionDoc, DeletedVersion deletedVersion) {
        return new PathIndexModifier(previousVersionDoc, MinetraIndex.ChangeType.ADD, this,
                null, new DateRangeMatcher.DeleteVersionHandler(hasVersionInfo(), deletedVersion));
    }

    /**
     * Re-adds the current version document as an ADD change, with the single-version remover
     * handling the deleted version.
     */
    @Override
    ElementIndexModifier createCurrentVersionModifier(DomBasicLibraryChild currentVersionDoc, DeletedVersion deletedVersion) {
        return new PathIndexModifier(currentVersionDoc, MinetraIndex.ChangeType.ADD, this,
                null, new DateRangeMatcher.SingleVersionRemover(hasVersionInfo(), deletedVersion));
    }

    @Override
    public ElementResolver getElementResolver() {
        return createDescriptor();
    }


    /**
     * Decides whether a node's subtree contains anything a subpath matches. It holds one
     * MatcherSet whose stacks change during matching, so an instance must not be used by two walks
     * at once.
     */
    public static class PathMatcher {

        private final MatcherSet matcher;

        public PathMatcher(MatcherSet matcher) {
            this.matcher = matcher;
        }

        /**
         * top must lie inside mainNode's subtree or be an attribute in it, since the loop climbs
         * from top until it reaches mainNode. The deque ends up with the child of mainNode on that
         * path first and top last. For mainNode A and top A/B/C, B is popped first, then C.
         */
        public boolean matchesFromTop(DomNode mainNode, DomNameBaseUserNode top) {
            // collect the nodes from top up to the mainNode, then match them from the mainNode down
            ArrayDeque<DomNameBaseUserNode> deque = new ArrayDeque<>();
            if (mainNode.equals(top)) {
                return true;
            }
            DomNode cur = top;
            // Attributes are linked to their element through the owner element, not the parent, so
            // that link is used to climb from an attribute.
            while (!cur.equals(mainNode)) {
                deque.push((DomNameBaseUserNode) cur);
                if (cur.getNodeType() == Node.ATTRIBUTE_NODE) {
                    cur = ((DomAttr) cur).getOwnerElement();
                } else {
                    cur = cur.getParentNode();
                }
            }
            return matchesAlongPath(deque, mainNode, top);
        }


        /**
         * Replays the path from just below mainNode down to top, feeding each node to the matcher.
         * Every intermediate node gets a matchNode followed by exitNode, so matcher stacks are
         * back to their starting depth on return. A match at any level ends the search with true.
         */
        private boolean matchesAlongPath(ArrayDeque<DomNameBaseUserNode> deque, DomNode mainNode,
                                         DomNameBaseUserNode top) {
            DomNameBaseUserNode node = deque.pop();
            // An empty deque means the popped node is top itself: its whole subtree is matched,
            // then its right siblings if needed.
            if (deque.isEmpty()) {
                // we are back at the top, so we need to start testing the siblings
                boolean updateRequired = matchNode(node, ExplorationMode.NORMAL);
                if (!updateRequired) {
                    // maybe we have a match in the right sibling
                    DomNode sibling = node.getNextSibling();
                    // Right siblings with top's name are matched in full; other siblings are
                    // searched only with full-text, non-attribute matchers.
                    while (!updateRequired && sibling != null) {
                        if (sibling instanceof DomNameBaseUserNode) {
                            if (node.getNodeName().equals(sibling.getNodeName())) {
                                updateRequired = matchNode((DomNameBaseUserNode) sibling, ExplorationMode.NORMAL);
                            } else {
                                updateRequired = matchNode((DomNameBaseUserNode) sibling, ExplorationMode.FULL_TEXT_ELEMENTS_ONLY);
                            }
                        }
                        sibling = sibling.getNextSibling();
                    }
                }
                return updateRequired;
            }
            MatchingState result = matcher.matchNode(node, node.getNameBaseNamespaceURICode(), node.getNameBasePostfixCode(),
                    node.getNodeType() == Node.ATTRIBUTE_NODE, ExplorationMode.NORMAL);
            boolean retval = false;
            if (result.isMatch()) {
                retval = true;
            } else if (result.canExploreChildren()) {
                // The recursion runs while this node's matcher level is still pushed, so deeper
                // nodes are matched against the steps that follow this node.
                retval = matchesAlongPath(deque, mainNode, top);
            }
            // The node's level is popped before siblings are tried, so siblings are matched at the
            // same depth as the node rather than as its children.
            matcher.exitNode(node, ExplorationMode.NORMAL);
            // Skipped when top is an attribute; otherwise right element siblings of each
            // intermediate node are searched with full-text, non-attribute matchers only, stopping
            // at the first match.
            if (top.getNodeType() != Node.ATTRIBUTE_NODE && !node.equals(mainNode)) {
                // maybe we have a match in the right sibling
                DomNode nextSibling = node.getNextSibling();
                while (!retval && nextSibling != null) {
                    if (nextSibling.getNodeType() == Node.ELEMENT_NODE) {
                        retval = matchNode((DomNameBaseUserNode) nextSibling, ExplorationMode.FULL_TEXT_ELEMENTS_ONLY);
                    }
                    nextSibling = nextSibling.getNextSibling();
                }
            }
            return retval;
        }


        /**
         * Depth-first search of a node, then its attributes when allowed, then its element
         * children, stopping at the first match. Text and other non-element children are skipped.
         * The finally block calls exitNode on every exit, early return or exception included,
         * keeping matcher levels balanced.
         */
        public boolean matchNode(DomNameBaseUserNode node, ExplorationMode explorationMode) {
            MatchingState result = matcher.matchNode(node, node.getNameBaseNamespaceURICode(), node.getNameBasePostfixCode(),
                    node.getNodeType() == Node.ATTRIBUTE_NODE, explorationMode);
            try {
                if (result.isMatch()) {
                    return true;
                }
                boolean updateRequired = false;
                if (result.canExploreAttributes()) {
                    // Attribute exploration is allowed only for element nodes, so the cast assumes
                    // node is an element whenever canExploreAttributes is true.
                    DomElement element = (DomElement) node;
                    DomAttr attr = element.getFirstAttr();
                    while (!updateRequired && attr != null) {
                        updateRequired = matchNode((DomNameBaseUserNode) attr, explorationMode);
                        attr = attr.getNextAttr();
                    }
                }
                if (result.canExploreChildren()) {
                    DomNode child = node.getFirstChild();
                    while (!updateRequired && child != null) {
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            updateRequired = matchNode((DomNameBaseUserNode) child, explorationMode);
                        }
                        child = child.getNextSibling();
                    }
                }
                return updateRequired;
            } finally {
                matcher.exitNode(node, explorationMode);
            }
        }

    }


    /**
     * Holds the matchers parked while one node is being visited. The list is created on first add;
     * until then getMatchers returns the shared empty list, so a node that parks nothing costs no
     * list allocation.
     */
    public class MatcherLevel {

        private List<SpecMatcher> matchers;

        public void addMatcher(SpecMatcher matcher) {
            if (matchers == null) {
                matchers = new ArrayList<>();
            }
            matchers.add(matcher);
        }

        public List<SpecMatcher> getMatchers() {
            return matchers == null ? Collections.<SpecMatcher>emptyList() : matchers;
        }

    }

    /**
     * Runs several SpecMatchers as one. activeMatchers are those still consulted at the current
     * depth; a matcher that cannot go deeper, or that the mode skips, is moved into the level
     * pushed for the current node and returned to the active list when that node is exited.
     * fullText is true when any submatcher is full text.
     */
    public class MatcherSet implements Matcher2 {

        private final List<SpecMatcher> subMatchers;

        private final List<SpecMatcher> activeMatchers;

        private final Deque<MatcherLevel> levels;

        private boolean fullText;

        public MatcherSet() {
            this.subMatchers = new ArrayList<>();
            this.activeMatchers = new ArrayList<>();
            this.levels = new ArrayDeque<>();
        }

        public void addSubMatcher(SpecMatcher subMatcher) {
            subMatchers.add(subMatcher);
            activeMatchers.add(subMatcher);
            fullText |= subMatcher.isFullText();
        }

        /**
         * Results are ORed over the matchers that are consulted. For two matchers returning
         * MATCH_NO_EXPLORATION and NO_MATCH_EXPLORE_CHILDREN, the set returns
         * MATCH_EXPLORE_CHILDREN and the first matcher is parked. A level is pushed even when
         * nothing is parked, so each call must be followed by exactly one exitNode.
         */
        @Override
        public MinetraMultiPathIndex.MatchingState matchNode(DomNode node, int uri, int local, boolean isAttribute, ExplorationMode explorationMode) {
            boolean match = false;
            boolean needsExploration = false;
            boolean exploreAttributes = false;
            MatcherLevel level = new MatcherLevel();
            Iterator<SpecMatcher> it = activeMatchers.iterator();
            while (it.hasNext()) {
                SpecMatcher sm = it.next();
                if (ExplorationMode.shouldExplore(sm, explorationMode)) {
                    // we need to match this subMatcher
                    MinetraMultiPathIndex.MatchingState specState = sm.matchNode(node, uri, local, isAttribute, explorationMode);
                    // The matcher already pushed its next step for this node, so when parked it
                    // still receives exitNode once its level is restored, which pops that step.
                    if (!specState.canExploreChildren()) {
                        //no exploration means we can remove it, we have no further steps
                        moveToLevel(level, it, sm);
                    }
                    match |= specState.isMatch();
                    needsExploration |= specState.canExploreChildren();
                    exploreAttributes |= specState.canExploreAttributes();
                } else {
                    // matchers skipped in this mode are parked on the level until the node is exited.
                    // This cuts down in the number of matchers we need to look at.
                    moveToLevel(level, it, sm);
                }
            }
            levels.push(level);
            return MinetraMultiPathIndex.MatchingState.of(match, needsExploration, exploreAttributes);
        }

        /**
         * Removing through the iterator lets matchers leave activeMatchers during the loop without
         * a ConcurrentModificationException.
         */
        private void moveToLevel(MatcherLevel level, Iterator<SpecMatcher> it, SpecMatcher sm) {
            level.addMatcher(sm);
            it.remove();
        }

        /**
         * Parked matchers are restored first so those consulted for this node are popped too. The
         * mode must equal the one given to matchNode: matchers skipped in that mode never pushed a
         * step and are skipped here again. Restored matchers are appended, changing list order,
         * which does not affect the ORed results.
         */
        @Override
        public void exitNode(DomNode node, ExplorationMode explorationMode) {
            MatcherLevel level = levels.pop();
            for (SpecMatcher sm : level.getMatchers()) {
                activeMatchers.add(sm);
            }
            for (SpecMatcher sm : activeMatchers) {
                if (ExplorationMode.shouldExplore(sm, explorationMode)) {
                    sm.exitNode(node, explorationMode);
                }
            }
        }

        @Override
        public boolean isFullText() {
            return fullText;
        }

        @Override
        public boolean isAttribute() {
            return false;
        }

    }

    /**
     * NORMAL consults every matcher; FULL_TEXT_ELEMENTS_ONLY consults only matchers that are full
     * text and do not end in an attribute step.
     */
    public static enum ExplorationMode {

        NORMAL,
        FULL_TEXT_ELEMENTS_ONLY;

        public static boolean shouldExplore(Matcher2 matcher, ExplorationMode mode) {
            switch (mode) {
                case FULL_TEXT_ELEMENTS_ONLY:
                    return (matcher.isFullText() && !matcher.isAttribute());
                case NORMAL:
                    return true;
            }
            // Reached only for a constant with no case in the switch.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "missing case for " + mode);
        }

    }

    /**
     * Follows one subpath chain with a stack of steps; the top is the step to test against the
     * next node entered. sourceSpec stays at the bottom and matchNode and exitNode pushes and pops
     * stay paired, so peek always has a step.
     */
    public static class SpecMatcher implements Matcher2 {

        //not thread safe!
        private final Deque<PathStepSpec> stack;

        private final PathStepSpec sourceSpec;

        private final boolean fullText;

        private boolean isAttributeStep;

        public SpecMatcher(PathStepSpec sourceSpec, boolean fullText) {
            this.stack = new ArrayDeque<>();
            this.sourceSpec = sourceSpec;
            stack.push(sourceSpec);
            this.fullText = fullText;
            // isAttributeStep ends up describing the last step in the firstChildStep chain: for
            // the subpath /a/@b the chain is a then @b, so it is true, while for /a/b it is false.
            PathStepSpec next = sourceSpec;
            while (next != null) {
                isAttributeStep = next.isAttribute();
                next = next.getFirstChildStep();
            }
        }

        @Override
        public MinetraMultiPathIndex.MatchingState matchNode(DomNode node, int uri, int local, boolean isAttribute, ExplorationMode explorationMode) {
            PathStepSpec currentSpec = stack.peek();
            MinetraMultiPathIndex.MatchResult2 match = currentSpec.matchStep(node, uri, local, isAttribute);
            // The step for the node's children is pushed even on a mismatch, where it is
            // NoMatchSpec, so exitNode can always pop exactly one entry.
            stack.push(match.next);
            return match.state;
        }

        @Override
        public void exitNode(DomNode node, ExplorationMode explorationMode) {
            stack.pop();
        }

        public PathStepSpec getSourceSpec() {
            return sourceSpec;
        }

        @Override
        public boolean isFullText() {
            return fullText;
        }

        @Override
        public boolean isAttribute() {
            return isAttributeStep;
        }
    }


    /**
     * Contract shared by single and combined matchers: each matchNode is undone by one exitNode
     * for the same node and mode. isFullText and isAttribute feed ExplorationMode.shouldExplore.
     */
    public static interface Matcher2 {

        public MinetraMultiPathIndex.MatchingState matchNode(DomNode node, int uri, int local, boolean isAttribute, ExplorationMode explorationMode);

        public void exitNode(DomNode node, ExplorationMode explorationMode);

        public boolean isFullText();

        public boolean isAttribute();

    }


    /**
     * Pairs a matching state with the step to apply to the node's children.
     */
    public static class MatchResult2 {

        private final MatchingState state;
        private final PathStepSpec next;

        public MatchResult2(MatchingState state, PathStepSpec spec) {
            this.state = state;
            // next is never null: a missing step becomes the shared NoMatchSpec, so anything below
            // yields NO_MATCH_NO_EXPLORATION.
            this.next = spec == null ? NoMatchSpec.INSTANCE : spec;
        }

        @Override
        public String toString() {
            return "Match[state=" + state + ", next=" + next + "]";
        }
    }

    /**
     * All eight combinations of match, explore children and explore attributes.
     */
    public static enum MatchingState {

        MATCH_EXPLORE_CHILDREN(true, true, false),
        MATCH_EXPLORE_BOTH(true, true, true),
        MATCH_EXPLORE_ATTR(true, false, true),
        MATCH_NO_EXPLORATION(true, false, false),
        NO_MATCH_EXPLORE_CHILDREN(false, true, false),
        NO_MATCH_EXPLORE_BOTH(false, true, true),
        NO_MATCH_EXPLORE_ATTR(false, false, true),
        NO_MATCH_NO_EXPLORATION(false, false, false);

        private final boolean match;
        private final boolean exploreAttributes;
        private final boolean exploreChildren;

        /**
         * Parameters are ordered match, exploreChildren, exploreAttributes, matching the constants
         * above, not the field declaration order.
         */
        private MatchingState(boolean match, boolean exploreChildren, boolean exploreAttributes) {
            this.match = match;
            this.exploreChildren = exploreChildren;
            this.exploreAttributes = exploreAttributes;
        }

        public boolean isMatch() {
            return match;
        }

        public boolean canExploreChildren() {
            return exploreChildren;
        }

        public boolean canExploreAttributes() {
            return exploreAttributes;
        }

        /**
         * Maps three flags back to their constant; for example of(false, true, true) returns
         * NO_MATCH_EXPLORE_BOTH and of(true, false, false) returns MATCH_NO_EXPLORATION.
         */
        public static MatchingState of(boolean match, boolean exploreChildren, boolean exploreAttributes) {
            if (match) {
                if (exploreChildren) {
                    return exploreAttributes ? MatchingState.MATCH_EXPLORE_BOTH : MatchingState.MATCH_EXPLORE_CHILDREN;
                } else {
                    return exploreAttributes ? MatchingState.MATCH_EXPLORE_ATTR : MatchingState.MATCH_NO_EXPLORATION;
                }
            } else {
                if (exploreChildren) {
                    return exploreAttributes ? MatchingState.NO_MATCH_EXPLORE_BOTH : MatchingState.NO_MATCH_EXPLORE_CHILDREN;
                } else {
                    return exploreAttributes ? MatchingState.NO_MATCH_EXPLORE_ATTR : MatchingState.NO_MATCH_NO_EXPLORATION;
                }
            }
        }
    }


    /**
     * Step that never matches and never explores; INSTANCE is shared by every MatchResult2 created
     * without a next step.
     */
    public static class NoMatchSpec extends PathStepSpec {

        public final static NoMatchSpec INSTANCE = new NoMatchSpec();

        public NoMatchSpec() {
            super(false, false, null, 0, null, null, 0, null);
        }

        @Override
        public MinetraMultiPathIndex.MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute) {
            return new MinetraMultiPathIndex.MatchResult2(MatchingState.NO_MATCH_NO_EXPLORATION, null);
        }
    }

    /**
     * Built for a self-axis step, including an empty subpath. It reports a match; its next step is
     * null, which MatchResult2 turns into NoMatchSpec, so children entered afterwards get
     * NO_MATCH_NO_EXPLORATION from this matcher.
     */
    public static class MatchAllSpec extends PathStepSpec {

        public MatchAllSpec() {
            super(false, false, null, 0, null, null, 0, null);
        }

        @Override
        public MinetraMultiPathIndex.MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute) {
            //match all nodes, recurse to the children
            return new MinetraMultiPathIndex.MatchResult2(MatchingState.MATCH_EXPLORE_CHILDREN, null);
        }
    }

    /**
     * Keeps a descendant search alive while the steps after it are followed. base is the
     * descendant step and child the step expected next.
     */
    public static class NestedSpec extends PathStepSpec {

        private final PathStepSpec base;
        private final PathStepSpec child;

        public NestedSpec(PathStepSpec base, PathStepSpec child) {
            super(false, false, null, 0, null, null, 0, null);
            this.base = base;
            this.child = child;
        }

        @Override
        public MinetraMultiPathIndex.MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute) {
            //try to match the child, to not loose the results
            MinetraMultiPathIndex.MatchResult2 childMatch = child.matchStep(node, uri, local, isAttribute);
            // Only when the continuation is a dead end is the node tried against the descendant
            // step again. For //a/b, a c under a fails b and is retried as a candidate a, while a
            // b under a matches b and base is not tried on it.
            if (childMatch.state == MatchingState.NO_MATCH_NO_EXPLORATION) {
                // we cannot go inside anymore
                MinetraMultiPathIndex.MatchResult2 baseMatch = base.matchStep(node, uri, local, isAttribute);
                return new MinetraMultiPathIndex.MatchResult2(baseMatch.state, baseMatch.next);
            } else {
                // The continuation's next step is wrapped again with the same base, so a deeper
                // descendant match stays possible at every level below.
                return new MinetraMultiPathIndex.MatchResult2(childMatch.state, new NestedSpec(base,
                        childMatch.next));
            }
        }
    }


    /* Next are the step types we can match*/
    public static class ChildElementSpec extends PathStepSpec {

        protected ChildElementSpec(boolean attribute, PathStepSpec firstChildStep, int type, String uri,
                                   String localname, int cardinality, FTSpecBase ftSpec) {
            super(false, attribute, firstChildStep, type, uri, localname, cardinality, ftSpec);
        }

        @Override
        public MinetraMultiPathIndex.MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute) {
            if (matchesName(uri, local)) {
                boolean needsExploration = getFirstChildStep() != null;
                boolean exploreAttributes = needsExploration && getFirstChildStep().isAttribute();
                return new MinetraMultiPathIndex.MatchResult2(MatchingState.of(true, needsExploration,
                        exploreAttributes), getFirstChildStep());
            }
            return new MinetraMultiPathIndex.MatchResult2(MatchingState.NO_MATCH_NO_EXPLORATION, null);
        }
    }

    /**
     * Leaf step for an attribute: a name match ends exploration; buildSpec never gives an
     * attribute step a following step.
     */
    public static class AttributeSpec extends PathStepSpec {

        protected AttributeSpec(boolean attribute, PathStepSpec firstChildStep, int type, String uri, String localname,
                                int cardinality, FTSpecBase ftSpec) {
            super(false, attribute, firstChildStep, type, uri, localname, cardinality, ftSpec);
        }

        @Override
        public MinetraMultiPathIndex.MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute) {
            if (matchesName(uri, local)) {
                assert getFirstChildStep() == null;
                //no recursion, so the current Object can be removed as no further exploration is possible
                return new MinetraMultiPathIndex.MatchResult2(MatchingState.MATCH_NO_EXPLORATION, null);
            }
            return new MinetraMultiPathIndex.MatchResult2(MatchingState.NO_MATCH_NO_EXPLORATION, null);
        }
    }

    /**
     * Matches a descendant step at any depth below the current node. A mismatch keeps this step
     * for the children, so the search goes deeper.
     */
    public static class DescendantSpec extends PathStepSpec {

        protected DescendantSpec(PathStepSpec firstChildStep, int type, String uri, String localname, int cardinality, FTSpecBase ftSpec) {
            super(true, false, firstChildStep, type, uri, localname, cardinality, ftSpec);
        }

        @Override
        public MinetraMultiPathIndex.MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute) {
            if (matchesName(uri, local)) {
                // As the last step, a name match also keeps this step, so nested elements with the
                // same name match too.
                if (getFirstChildStep() == null) { // last step: keep matching the descendants
                    return new MinetraMultiPathIndex.MatchResult2(MatchingState.MATCH_EXPLORE_CHILDREN, this);
                }
                // With more steps, the name match is not yet a match; children, plus attributes
                // when the next step is an attribute, are searched through a NestedSpec.
                return new MinetraMultiPathIndex.MatchResult2(getFirstChildStep().isAttribute() ?
                        MatchingState.NO_MATCH_EXPLORE_BOTH : MatchingState.NO_MATCH_EXPLORE_CHILDREN,
                        new NestedSpec(this, getFirstChildStep()));
            }
            return new MinetraMultiPathIndex.MatchResult2(MatchingState.NO_MATCH_EXPLORE_CHILDREN, this);
        }

    }

    /**
     * One subpath step with its names resolved to namebase ids. Until resolveNames runs, both ids
     * are 0.
     */
    protected static abstract class PathStepSpec extends PathNode<PathStepSpec> {

        private int uriId;
        private int localId;
        private final boolean uriWildcard;

        protected PathStepSpec(boolean descendant, boolean attribute, PathStepSpec firstChildStep, int type, String uri, String localname,
                               int cardinality, FTSpecBase ftSpec) {
            super(descendant, false, attribute, false, null, null, firstChildStep, null, type, uri, localname,
                    cardinality, ftSpec);
            uriWildcard = "*".equals(uri);
        }

        PathStepSpec getSelf() {
            return this;
        }

        /**
         * Self-axis and metadata steps keep no ids. With a wildcard uri only the local name is
         * resolved, and uriId stays 0.
         */
        void resolveNames(Namebase namebase) {
            if (!isSelfAxis() && !isMetadata()) {
                if (!uriWildcard) {
                    uriId = namebase.get(getUri());
                }
                localId = namebase.get(getLocalName());
            }
        }

        boolean matchesName(int uri, int local) {
            assert !isSelfAxis();
            assert !isMetadata();
            // Reads as localId == -1 || (local == localId && (uri == uriId || uriWildcard)), so an
            // id of -1 accepts any name. With localId 7 and uriId 3, a node coded (3, 7) matches
            // and (4, 7) does not unless the uri is a wildcard.
            return localId == -1 || local == localId && (uri == uriId || uriWildcard);
        }

        public abstract MatchResult2 matchStep(DomNode node, int uri, int local, boolean isAttribute);

        @Override
        PathStepSpec asSelf() {
            return this.getSelf();
        }
    }


    /**
     * Lazily builds the subpath matcher for one change. The namebase may arrive before or after
     * the build, and both orders end with every step's names resolved.
     */
    private final class PathIndexModifier extends PathValueIndexBase.StrategyModifier {

        /**
         * Top-level spec of each subpath, in configuration map order.
         */
        private PathStepSpec[] subPathSpecs;
        /**
         * Every spec the factory created, inner steps included, so resolveSpecNames reaches each
         * step. NestedSpec objects are created during matching, not by the factory, and only
         * delegate to steps listed here.
         */
        private PathStepSpec[] subpathList;
        private PathMatcher pathMatcher;
        private boolean built;
        private Namebase namebase;

        public PathIndexModifier(DomNode top, MinetraIndex.ChangeType change,
                                 MinetraMultiPathIndex index, MetadataEntry metadataEntry,
                                 IndexChangeDispatcher versioningUpdateStrategy) {

            this(top, change, index, false, metadataEntry, versioningUpdateStrategy, null);
        }

        private PathIndexModifier(DomNode top, MinetraIndex.ChangeType change,
                                  MinetraMultiPathIndex index, boolean removeBeforeAdding, MetadataEntry metadataEntry,
                                  IndexChangeDispatcher indexChangeDispatcher,
                                  MinetraIndexInConstruction iic) {

            super(top, change, index, removeBeforeAdding, metadataEntry, indexChangeDispatcher, iic);
        }

        /**
         * Memoized by built: the first call refreshes the index base, parses each subpath and
         * builds one SpecMatcher per subpath; later calls return the same PathMatcher, or null
         * when there was no configuration.
         */
        private PathMatcher buildSubPathSpecs() {
            if (built) {
                return pathMatcher;
            }
            PathValueIndexBase index = getIndex();
            index.refreshIndexBase();
            final ArrayList<PathStepSpec> subpathList = Lists.newArrayList();
            PathNodeFactory<PathStepSpec> subPathfactory = new PathNodeFactory<PathStepSpec>() {
                @Override
                public PathStepSpec create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata,
                                           PathStepSpec firstChildValue, PathStepSpec nextSiblingValue,
                                           PathStepSpec firstChildStep, PathStepSpec nextSiblingStep, int type,
                                           String uri, String localname, int cardinality, FTSpecBase ftInfo) {
                    // Subpaths must be a single chain of steps: value children or siblings on any
                    // step are rejected with INTERNAL_ERROR.
                    if (firstChildValue != null || nextSiblingStep != null || nextSiblingValue != null) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "subpath can only be simple paths.");
                    }
                    PathStepSpec spec;
                    // Step kinds are tried in order self axis, descendant, attribute, then plain
                    // child; a descendant attribute step such as //@x is rejected.
                    if (selfaxis) {
                        spec = new MatchAllSpec();
                    } else if (descendant) {
                        if (attribute) {
                            throw new MinetraException(MinetraException.INTERNAL_ERROR, "descendent subpath //@* not supported.");
                        }
                        spec = new DescendantSpec(firstChildStep, type, uri, localname, cardinality, ftInfo);
                    } else if (attribute) {
                        spec = new AttributeSpec(attribute, firstChildStep, type, uri, localname, cardinality, ftInfo);
                    } else {
                        spec = new ChildElementSpec(attribute, firstChildStep, type, uri, localname, cardinality, ftInfo);
                    }
                    subpathList.add(spec);
                    return spec;
                }
            };
            MinetraMultiPathIndexConfigurationIf configuration = index.getMultiPathIndexConfiguration();
            if (configuration != null) {
                MatcherSet specMatchers = new MatcherSet();
                Map<String, MinetraSubPathIf> subPaths = configuration.getSubPaths();
                subPathSpecs = new PathStepSpec[subPaths.size()];
                int i = 0;
                for (Map.Entry<String, MinetraSubPathIf> entry : subPaths.entrySet()) {

                    Iterable<PathStep> tmp = SubPathUtils.parseSteps(entry.getKey());
                    MinetraSubPathIf subPath = entry.getValue();
                    PathStepSpec subPathSpec = buildSpec(subPath, tmp.iterator(), subPathfactory);
                    subPathSpecs[i++] = subPathSpec;
                    // Each subpath gets its own matcher, marked full text exactly when its options
                    // include FULL_TEXT_SEARCH.
                    specMatchers.addSubMatcher(new SpecMatcher(subPathSpec,
                            subPath.getOptions().contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH)));
                }
                pathMatcher = new PathMatcher(specMatchers);
            } else {
                // With no configuration the matcher stays null, and acceptNode then accepts every
                // node.
                subPathSpecs = new PathStepSpec[0];
                pathMatcher = null;
            }
            // The local list shadows the field of the same name; its contents are copied to the
            // field array here.
            this.subpathList = subpathList.toArray(new PathStepSpec[subpathList.size()]);
            // Covers the case where setNameBase ran before this build, while subpathList was still
            // null.
            if (namebase != null) {
                resolveSpecNames(namebase);
            }
            built = true;
            return pathMatcher;
        }

        /**
         * The namebase is kept so a later build can resolve names; when the build has already run,
         * the specs are resolved right away.
         */
        @Override
        protected void setNameBase(Namebase namebase) {
            super.setNameBase(namebase);
            this.namebase = namebase;
            resolveSpecNames(namebase);
        }

        private void resolveSpecNames(Namebase namebase) {
            if (subpathList != null) { // it is OK to check if the subpath list is null here. we won't get here prior to buildSpecs finishing.
                for (PathStepSpec s : subpathList) {
                    s.resolveNames(namebase);
                }
            }
        }

        /**
         * Every node is accepted when there is no top node, when top is not a DomNameBaseUserNode, or
         * when there is no configuration. Otherwise a node is accepted when some subpath matches
         * along the path from it down to top, inside top's subtree, or in the right siblings
         * PathMatcher checks. The second buildSubPathSpecs call returns the memoized matcher.
         */
        @Override
        protected boolean acceptNode(DomNameBaseUserNode node) {
            DomNode top = getTopNode();
            if (top != null && top instanceof DomNameBaseUserNode
                    && buildSubPathSpecs() != null) {
                return buildSubPathSpecs().matchesFromTop(node, (DomNameBaseUserNode) top);
            }
            return true;
        }

        /**
         * Recursively build a spec from the given path steps.
         *
         * @param subPath           subPath
         * @param steps             path steps
         * @param subpathfactory    factory
         * @return the top level spec.
         */
        private PathStepSpec buildSpec(MinetraSubPathIf subPath, Iterator<PathStep> steps,
                                       PathNodeFactory<PathStepSpec> subpathfactory) {

            // Builds the chain from the last step backwards: the rest of the steps is built first
            // and becomes the current step's child step. An exhausted iterator, as for an empty
            // subpath, yields a self-axis spec, which the factory turns into a MatchAllSpec.
            if (!steps.hasNext()) {
                return subpathfactory.create(false, true, false, false, null, null, null, null, 0, null, null, 0, null);
            }
            PathStep step = steps.next();
            PathStep.PathNodeType type = step.getPathNodeType();
            PathStepSpec other = null;
            if (steps.hasNext()) {
                other = buildSpec(subPath, steps, subpathfactory);
            }
            // The subpath's value type goes to every step except the self-axis specs, which get 0.
            int valueType = subPath.getType();
            PathStepSpec spec = null;
            // An empty namespace becomes null and a "*" local name becomes null before reaching
            // the spec.
            String namespaceURI = "".equals(step.getQName().getNamespaceURI()) ? null : step.getQName().getNamespaceURI();
            String localName = "*".equals(step.getQName().getLocalPart()) ? null : step.getQName().getLocalPart();
            switch (type) {
                case ATTRIBUTE:
                    // Attribute steps are created without a child step, so a step built after an
                    // attribute is not linked into the chain.
                    spec = subpathfactory.create(false, false, true, false, null, null, null, null, valueType, namespaceURI,
                            localName, 0, null);
                    break;
                case CHILD:
                    spec = subpathfactory.create(false, false, false, false, null, null, other, null, valueType, namespaceURI,
                            localName, 0, null);
                    break;
                case DESCENDANT:
                    spec = subpathfactory.create(true, false, false, false, null, null, other, null, valueType, namespaceURI,
                            localName, 0, null);
                    break;
                case DESCENDANT_OR_SELF:
                    // As the last step it becomes a self-axis spec. Otherwise it merges with the
                    // following step: a descendant spec using that step's name and child step. So
                    // steps descendant-or-self, child b, child c become a descendant b whose child
                    // step is c. The separately built spec for b stays in subpathList.
                    spec = other == null ? subpathfactory.create(false, true, false, false, other, null, null, null, 0, namespaceURI,
                            localName, 0, null) :
                            subpathfactory.create(true, false, false, false, null, null, other.getFirstChildStep(), null,
                                    valueType, other.getUri(), other.getLocalName(), 0, null);
                    break;
                default:
                    break;
            }
            return spec;
        }

        @Override
        public boolean canMerge(BaseIndex2 index) {
            assert index instanceof MinetraMultiPathIndex;
            return super.canMerge(index) && isCompatibleWith((MinetraMultiPathIndex) index);
        }

    }

    /**
     * Cache-based add modifier; merging adds the same compatibility check as PathIndexModifier.
     */
    private final class CacheIndexModifier extends PathValueIndexBase.CacheAddModifier {

        private CacheIndexModifier(MinetraMultiPathIndex index, IndexCache cache) {
            super(index, cache);
        }

        @Override
        public boolean canMerge(BaseIndex2 index) {
            assert index instanceof MinetraMultiPathIndex;
            return super.canMerge(index) && isCompatibleWith((MinetraMultiPathIndex) index);
        }

    }

    /**
     * Describes a multi-path index both as a vector used for comparison and as an XML element.
     */
    private static final class MultiPathIndexDescriptor extends MinetraIndex.IndexDescriptor {

        private MultiPathIndexDescriptor(MinetraMultiPathIndex index) {
            super(index);
        }

        /**
         * Two indexes with the same configuration get equal vectors whatever their map order,
         * because subpath keys are added in sorted order, each followed by its settings. Keys
         * "//b" and "//a" add "//a", its settings, "//b", its settings. Storage path, final merge
         * schedule and version info are not added, so they do not affect the vector.
         */
        @Override
        protected List<Object> getCharacteristicVector() {
            List<Object> vector = super.getCharacteristicVector();
            String path = ((MinetraMultiPathIndex) getIndex()).getPathIndexPath();
            vector.add(path);
            MinetraMultiPathIndexConfigurationIf conf =
                    ((MinetraMultiPathIndex) getIndex()).getMultiPathIndexConfiguration();

            Map<String, MinetraSubPathIf> configList = conf.getSubPaths();
            PriorityQueue<String> pq = new PriorityQueue<>(configList.keySet());
            // poll so that the keys are added in sorted order
            while (!pq.isEmpty()) {
                String key = pq.poll();
                vector.add(key);
                vector.add(configList.get(key));
            }

            vector.add(conf.getScoreCustomizer());

            vector.add(conf.getAnalyzer());
            vector.add(conf.getAnalyzerOptions());

            vector.add(conf.isConcurrent());

            return vector;
        }

        /**
         * Optional attributes appear only when set, while concurrent, storeversioninfo, lowercase
         * and stopwords are always written as "true" or "false". Each subpath becomes a "subpath"
         * child element in map iteration order, unlike the sorted vector.
         */
        @Override
        public MinetraElementIf toElement(MinetraDocumentIf doc) {
            MinetraElementIf elem = super.toElement(doc);
            elem.setAttribute("path", ((MinetraMultiPathIndex) getIndex()).getPathIndexPath());
            MinetraMultiPathIndexConfigurationIf conf =
                    ((MinetraMultiPathIndex) getIndex()).getMultiPathIndexConfiguration();

            if (conf.getAnalyzer() != null) {
                elem.setAttribute("analyzer", conf.getAnalyzer());
            }
            if (conf.getScoreCustomizer() != null) {
                elem.setAttribute("scorecustomizer", conf.getScoreCustomizer());
            }

            if (conf.getFinalMergeSchedule() != null) {
                elem.setAttribute("finalmergeschedule", conf.getFinalMergeSchedule());
            }

            // In this class the configuration object is always the external kind, so a storage
            // path is written whenever one is set.
            if (conf instanceof MinetraExternalIndexConfigurationIf) {
                MinetraExternalIndexConfigurationIf extConf = (MinetraExternalIndexConfigurationIf) conf;
                if (extConf.getStoragePath() != null) {
                    elem.setAttribute("storagepath", extConf.getStoragePath());
                }
            }

            elem.setAttribute("concurrent", Boolean.toString(conf.isConcurrent()));
            elem.setAttribute("storeversioninfo", Boolean.toString(conf.isStoreVersionInfo()));

            elem.setAttribute("lowercase",
                    String.valueOf(conf.getAnalyzerOptions().contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_ADJUST_TO_LOWERCASE)));
            elem.setAttribute("stopwords",
                    String.valueOf(conf.getAnalyzerOptions().contains(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS)));

            for (Map.Entry<String, MinetraSubPathIf> entry : conf.getSubPaths().entrySet()) {
                MinetraElementIf sp = doc.createElement("subpath");
                MinetraSubPathIf subPath = entry.getValue();
                sp.setAttribute("xpath", entry.getKey());
                sp.setAttribute("scoreboost", String.valueOf(subPath.getScoreBoost()));
                // The type name from ValueIndex is lowercased before it is written.
                sp.setAttribute("type", ValueIndex.typeName(subPath.getType()).toLowerCase());
                // Only options present on the subpath get an attribute, always "true"; an absent
                // option writes nothing.
                for (MinetraSubPathIf.SubPathOptions opt : subPath.getOptions()) {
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
                            // Reached only for an option constant with no case above, which fails
                            // the whole conversion with INTERNAL_ERROR.
                            throw new MinetraException(MinetraException.INTERNAL_ERROR, opt + " is unhandled!");
                    }
                }
                elem.appendChild(sp);
            }

            return elem;
        }

    }
}
