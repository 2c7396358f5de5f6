package com.minetra.xquery.context;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.xDB_10_3_0.CodeUnitCollation;
import com.minetra.xDB_10_3_0.Collation;
import com.minetra.xDB_10_3_0.MeasuredFilter;
import com.minetra.xDB_10_3_0.ProfileStatistics;
import com.minetra.xDB_10_3_0.TimeZoneOffset;
import com.minetra.xquery.Timers;
import com.minetra.xquery.XQueryCompilerImpl;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.fts.search.TermBase;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.IndexPlanNode;
import com.minetra.xquery.pathexpr.ParallelPathExpr;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.updates.PendingUpdate;

import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * This class contains all values that are only known at query resolution time.
 */
public class DynamicContext implements Cloneable {
    /**
     * The session this query is associated with.
     * <p/>
     * This member is not final because it may have to change after clone.
     */
    private Session session;

    /**
     * The current context item
     */
    private DomNode contextItem;

    /**
     * Only consulted when contextItem is null: if true, getUserContext(false) returns null rather
     * than the database root.
     */
    private final boolean undefinedContextItem;

    /**
     * The externally bound parameters.
     */
    private final Map<QName, List<?>> params;

    /**
     * The document in which the query should preferably create its nodes.
     */
    private DomDocument creationDocument;

    /**
     * The values of the declared global variables.
     */
    private LazyBinding[] declaredVars;

    /**
     * A list of all functions (user defined as well as built in) that are available in this context
     */
    private final List<FunctionDefinition> functionList;

    /**
     * The list of pending updates.
     */
    private List<PendingUpdate> modifications = new ArrayList<PendingUpdate>();

    /**
     * A map: namespace -> XQueryContext
     */
    private Map<String, XQueryContext> subContexts;

    /**
     * A map: URI -> document
     */
    private final Map<URI, DomDocument> urlMap = new HashMap<URI, DomDocument>();

    /**
     * The current date and time of the evaluation, in the UTC timezone.
     */
    private final GregorianCalendar currentTime = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));

    /**
     * Whether node construction should preserve types or not.
     */
    private final boolean preserveTypes;

    private final boolean constructionPreserve;

    /**
     * The security policy that this query execution has to adhere to.
     */
    private final MinetraXQueryPolicyIf securityPolicy;

    /**
     * Externally defined functions
     */
    private final Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions;

    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    /**
     * The Executor to be used for parallel execution.
     */
    private final Executor parallelExecutor;

    private final int maxQueryStackSize;

    private MinetraXQueryFilterIf documentFilter;

    private int documentFilterSizeHint;

    private final MinetraThesaurusHandlerIf thesaurusHandler;

    private final MinetraXQueryExtensionFunctionIf highlighter;

    private final MinetraScoreBoostFactorIf scoreBoostFactor;

    private final MinetraWeightedFreshnessBoostIf weightedFreshnessBoost;

    /**
     * The text of the query.
     */
    private final String queryText;

    /**
     * The timers used for time measurements of the query parts.
     */
    private final Map<String, Timers.Timer> timers;
    private final Map<Settings.Type, String> options;
    private final PrintWriter debugStream;
    private final Map<QName, PrintWriter> debugStreamsByOption;

    private final XQueryResolverIf resolver;

    /**
     * A hash set, so adding the same ParallelPathExpr twice keeps one entry, and iteration order
     * is unspecified.
     */
    private final Set<ParallelPathExpr> results = Sets.newHashSet();

    private final TokenCache state = new TokenCache();

    /**
     * Creates a new dynamic context.
     */
    public DynamicContext(final Session session, final DomNode contextNode, final boolean undefinedContextItem, final Map<QName, List<?>> params, final DomDocument creationDocument, final List<FunctionDefinition> functionList, final Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, final XQueryCompilerImpl.CompilerSettings staticSettings, final MinetraXQueryPolicyIf securityPolicy, final MinetraXQueryCompilerIf.XMLVersion xmlVersion, final Executor parallelExecutor, final int maxQueryStackSize, final MinetraXQueryFilterIf documentFilter, final int documentFilterSizeHint, final MinetraThesaurusHandlerIf thesaurusHandler, final MinetraXQueryExtensionFunctionIf highlighter, final MinetraScoreBoostFactorIf scoreBoostFactor, final MinetraWeightedFreshnessBoostIf weightedFreshnessBoost, final String queryText, final Map<String, Timers.Timer> timers, final Map<Settings.Type, String> options, final PrintWriter debugStream, final Map<QName, PrintWriter> debugStreamsByOption, final XQueryResolverIf resolver) {
        // session and contextItem are assigned first because getUserContext, called below to
        // derive the base URI, reads both.
        this.session = session;
        this.contextItem = contextNode;
        this.undefinedContextItem = undefinedContextItem;
        this.params = params;
        this.creationDocument = creationDocument;
        this.functionList = functionList;
        this.externalFunctions = externalFunctions;
        this.preserveTypes = staticSettings.isConstructionModePreserve();
        this.constructionPreserve = staticSettings.isSealed();
        this.securityPolicy = securityPolicy;
        this.options = options;
        this.debugStream = debugStream;
        this.debugStreamsByOption = debugStreamsByOption;
        this.resolver = resolver;
        final String collationURI = staticSettings.getDefaultCollation();
        // Without a configured default collation, CodeUnitCollation is used and reported under the
        // codepoint collation URI.
        if (collationURI != null) {
            defaultCollation = TypeConverter.getCollationByName(null, collationURI, null);
            defaultCollationURI = collationURI;
        } else {
            defaultCollation = CodeUnitCollation.getInstance();
            defaultCollationURI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
        }
        this.xmlVersion = xmlVersion;
        this.parallelExecutor = parallelExecutor;
        this.maxQueryStackSize = maxQueryStackSize;
        // Needs session to be set already: with profiling on, getOrCreateStats builds
        // ProfileStatistics from it.
        setupDocumentFilter(documentFilter, staticSettings);
        this.thesaurusHandler = thesaurusHandler;
        this.documentFilterSizeHint = documentFilterSizeHint;
        this.highlighter = highlighter;
        this.scoreBoostFactor = scoreBoostFactor;
        this.weightedFreshnessBoost = weightedFreshnessBoost;
        this.queryText = queryText;
        this.timers = timers;

        // Without a static base URI, it becomes the full path of the context library: the context
        // node if it is a library, else its owning library, else "/".
        if (staticSettings.getBaseURI() == null) {
            // With true, a null context item yields the database root instead of null.
            final DomBasicLibraryChild lib = getUserContext(true);
            // node type 201: the context node is itself a library
            if (lib.getNodeType() == 201) {
                baseURI = lib.getFullPath();
            } else {
                final DomLibrary node = lib.getOwnerLibrary();
                if (node == null) {
                    baseURI = "/";
                } else {
                    baseURI = node.getFullPath();
                }
            }
        } else {
            baseURI = staticSettings.getBaseURI();
        }
    }

    /**
     * Leaves documentFilter null when no filter is given. With the PROFILE option parsed as true,
     * the filter is wrapped so its work is measured. The statistics are keyed by the wrapper
     * itself, so getStats(getDocumentFilter()) finds them while that wrapper is installed.
     */
    private void setupDocumentFilter(final MinetraXQueryFilterIf filter, final XQueryCompilerImpl.CompilerSettings staticSettings) {
        if (null != filter) {
            final String option = (String) staticSettings.getOptions().get(Settings.Type.PROFILE.getQName());
            if (null != option && TypeConverter.parseBoolean(option)) {
                //install profiler
                final MeasuredFilter profiledDocumentFilter = new MeasuredFilter(filter);
                profiledDocumentFilter.setStatistics(getOrCreateStats(profiledDocumentFilter));
                documentFilter = profiledDocumentFilter;
            } else {
                documentFilter = filter;
            }
        }
    }

    /**
     * Returns the context library.
     * <p/>
     * It is the context node if that is a library, else the library owning it, else the root library.
     *
     * @return the context library
     */
    public DomLibrary getContextLibrary() {
        final DomBasicLibraryChild context = getUserContext(true);
        if (context.getNodeType() == 201) {
            return (DomLibrary) context;
        } else {
            final DomLibrary parentLibrary = context.getOwnerLibrary();
            if (parentLibrary == null) {
                // Unlike the base URI in the constructor, a context node without an owning library
                // maps to the database root here, not "/".
                return getSession().getDatabase().getRoot();
            } else {
                return parentLibrary;
            }
        }
    }

    public String getQueryText() {
        return queryText;
    }

    /**
     * Returns the session this query is being associated with.
     *
     * @return the session
     */
    public Session getSession() {
        return session;
    }

    /**
     * Returns the values of an external parameter.
     *
     * @return the values
     */
    public Iterator<?> getParam(final QName q) {
        // An unbound name gives null, not an empty iterator; a bound empty list gives an empty
        // iterator.
        final List<?> list = params.get(q);
        return list == null ? null : list.iterator();
    }

    /**
     * Returns the current user context node, or the (database) root if not set.
     *
     * @param fallbackToDatabaseRoot if false return <code>null</code> if the context item is not set and undefined
     * @return the context node
     */
    public DomBasicLibraryChild getUserContext(final boolean fallbackToDatabaseRoot) {
        if (contextItem == null) {
            return !fallbackToDatabaseRoot && undefinedContextItem ? null : session.getDatabase().getRoot();
        } else if (contextItem instanceof DomBasicLibraryChild) {
            return (DomBasicLibraryChild) contextItem;
        } else {
            // Other DomNode implementations are unwrapped to their DomBasicLibraryChild through getNode().
            return contextItem.getNode();
        }
    }

    /**
     * Returns the raw context node.
     *
     * @return the context node
     */
    DomNode getContextNode() {
        return contextItem;
    }

    /**
     * Returns the document that is preferred for creating new nodes in.
     * <p/>
     * If this is not yet defined, a new document is created.
     *
     * @return the creation document
     */
    public DomDocument getCreationDocument() {
        // Set up once on first use: the version is set to 1.1 for XML 1.1 queries, and the
        // document URI is the query base URI. A document given to setCreationDocument skips this
        // setup.
        if (creationDocument == null) {
            creationDocument = getSession().createTemporaryDocument();
            if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
                creationDocument.setXmlVersion("1.1");
            }
            creationDocument.setDocumentURI(getBaseURI());
        }
        return creationDocument;
    }

    /**
     * Returns the nth declared global variable.
     *
     * @return the value of the var
     */
    public LazyBinding getDeclaredVar(final int n) {
        // declareVariables must have run first, and n must lie in 0..count-1, or the array access
        // throws.
        return declaredVars[n];
    }

    public MinetraXQueryExtensionFunctionIf getExternalFunction(final QName name) {
        return externalFunctions.get(name);
    }

    /**
     * Get a list of all functions available in this context
     *
     * @return all available functions in this context
     */
    public List<FunctionDefinition> getFunctionList() {
        return functionList;
    }

    /**
     * The instant is fixed when the context is constructed, so every call during one evaluation
     * sees the same time.
     */
    public GregorianCalendar getCurrentTime(final String timeZone) {
        // A clone is shifted so the shared calendar stays in UTC. For example, hour 5 and minute
        // 30 give 60000 * 330 = 19,800,000 ms of offset.
        if (timeZone != null) {
            final TimeZoneOffset timeZoneValue = new TimeZoneOffset(timeZone);
            final GregorianCalendar clone = (GregorianCalendar) currentTime.clone();
            clone.setTimeZone(new SimpleTimeZone(60000 * (timeZoneValue.getHour() * 60 + timeZoneValue.getMinute()), "UTC"));
            return clone;
        }
        // The shared calendar itself is returned, so callers must not modify it.
        return currentTime;
    }

    /**
     * Returns a map with entries from URI to its corresponding document.
     *
     * @return The map
     */
    public Map<URI, DomDocument> getURLMap() {
        return urlMap;
    }

    /**
     * Add a new subcontext for the given namespace and context.
     */
    public void addSubContext(final String ns, final XQueryContext context) {
        // Created on the first add; until then getSubContext returns null for every namespace.
        if (subContexts == null) {
            subContexts = new HashMap<String, XQueryContext>();
        }
        subContexts.put(ns, context);
    }

    /**
     * Returns the XQueryContext for namespace ns.
     *
     * @return the XQueryContext
     */
    public XQueryContext getSubContext(final String ns) {
        if (subContexts != null) {
            return subContexts.get(ns);
        } else {
            return null;
        }
    }

    /**
     * Register an update for later processing.
     * <p/>
     * If security settings disallow updates, {@link MinetraXQuerySecurityException} is thrown.
     *
     * @param info the stacktrace information of the expression calling this method
     */
    void addModification(final PendingUpdate m, final XQueryStackTraceElement info) {
        // Checked for each update. When updates are disallowed nothing is recorded, and the
        // exception carries the caller's stack trace element.
        if (securityPolicy.allowUpdates()) {
            modifications.add(m);
        } else {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to perform updates");
        }
    }

    /**
     * Returns all pending updates, as accumulated by this context and its sub-contexts.
     *
     * @return the updates
     */
    public List<PendingUpdate> getModifications() {
        // Sub-context updates are appended to this context's own list, and that list itself, not a
        // copy, is returned.
        if (subContexts != null) {
            for (final XQueryContext subContext : subContexts.values()) {
                modifications.addAll(subContext.getModifications());
            }
        }
        return modifications;
    }

    /**
     * The base URI of this query.
     */
    private final String baseURI;

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * The default collation as a {@link Collation} instance
     */
    private final Collation defaultCollation;

    public Collation getDefaultCollation() {
        return defaultCollation;
    }

    /**
     * The default collation as a string.
     */
    private final String defaultCollationURI;

    public String getDefaultCollationURI() {
        return defaultCollationURI;
    }

    /**
     * Resumes all timers.
     */
    public void resumeAllTimers(final int varnum) {
        if (timers.isEmpty()) {
            return;
        }
        for (final Timers.Timer timer : timers.values()) {
            timer.resume(varnum);
        }
    }

    /**
     * Pauses all timers.
     */
    public void pauseAllTimers(final int varnum) {
        if (timers.isEmpty()) {
            return;
        }
        for (final Timers.Timer timer : timers.values()) {
            timer.pause(varnum);
        }
    }

    /**
     * Set a timer per expression path.
     *
     * @param path  the path of the expression
     * @param timer the timer of the expression
     */
    public void setTimer(final String path, final Timers.Timer timer) {
        // Writes into the map passed to the constructor, which the caller shares. A second timer
        // for the same path replaces the first.
        timers.put(path, timer);
    }

    /**
     * @return whether we should use preserve semantics
     */
    public boolean getPreserveTypes() {
        return preserveTypes;
    }

    /**
     * Discards the old pending modification list, returning it as value, and replacing it with a new (possibly empty) one.
     *
     * @return the old list
     */
    public List<PendingUpdate> swapModifications(final List<PendingUpdate> list) {
        // The given list is adopted as is, not copied; later addModification calls add to it.
        final List<PendingUpdate> tmp = modifications;
        modifications = list;
        return tmp;
    }

    /**
     * Returns the security policy that applies to this query
     *
     * @return the security policy
     */
    MinetraXQueryPolicyIf getSecurityPolicy() {
        return securityPolicy;
    }

    public XQueryResolverIf getResolver() {
        return resolver;
    }

    /**
     * Returns the Executor to be used for parallel execution.
     *
     * @return the Executor to be used for parallel execution
     */
    public Executor getParallelExecutor() {
        return parallelExecutor;
    }

    public int getMaxQueryStackSize() {
        return maxQueryStackSize;
    }

    public MinetraXQueryFilterIf getDocumentFilter() {
        return documentFilter;
    }

    public boolean hasDocumentFilter() {
        return documentFilter != null;
    }

    public int getDocumentFilterSizeHint() {
        return documentFilterSizeHint;
    }

    /**
     * Apply the document filter, if there is one, to the given sequence.
     * <p/>
     * The returned value should also be used by the caller.
     *
     * @return the remaining, accepted nodes
     */
    public <T extends MinetraXQueryFilterIf.Item> List<T> applyDocumentFilter(final List<T> sequence) {
        // An empty sequence or a missing filter returns the input unchanged, without an interrupt
        // check. Through the modifier, the filter may replace itself or the size hint for later
        // calls. A filter set this way is stored as given, so a profiling wrapper from
        // setupDocumentFilter no longer applies.
        if (!sequence.isEmpty() && documentFilter != null) {
            getSession().checkInterrupt();
            return documentFilter.filter(sequence, new MinetraXQueryFilterIf.FilterModifier() {
                @Override
                public void setFilter(final MinetraXQueryFilterIf filter) {
                    documentFilter = filter;
                }

                @Override
                public void setSizeHint(final int setSizeHint) {
                    documentFilterSizeHint = setSizeHint;
                }
            });
        }
        return sequence;
    }

    /**
     * Returns the thesaurus handler to be used in query evaluation
     *
     * @return thesaurus handler to be used in query evaluation
     */
    public MinetraThesaurusHandlerIf getThesaurusHandler() {
        return thesaurusHandler;
    }

    /**
     * Returns the highlighter to be used for highlighting matches
     *
     * @return higlighter to be used for higlighting full text matches
     */
    public MinetraXQueryExtensionFunctionIf getHighlighter() {
        return highlighter;
    }

    /**
     * Returns the score boost factor to be used for boosting the scores of matches.
     *
     * @return the score boost factor to be used for boosting the scores of matches
     */
    public MinetraScoreBoostFactorIf getScoreBoostFactor() {
        return scoreBoostFactor;
    }

    /**
     * Returns the weighted freshness objects to be used when calculating ranking information.
     *
     * @return the weighted freshness objects to be used when calculating ranking information
     */
    public MinetraWeightedFreshnessBoostIf getWeightedFreshnessBoost() {
        return weightedFreshnessBoost;
    }

    /**
     * A Collection of full text search tokens.
     */
    private final Collection<TermBase> fullTextSearchTokens = Sets.newLinkedHashSet();

    /**
     * Returns the live set: insertion order is kept, and a term equal to one already present is
     * not added twice.
     */
    public Collection<TermBase> getFullTextSearchTokens() {
        return fullTextSearchTokens;
    }

    /**
     * Create a copy of this DynamicContext for use with another session
     *
     * @param session the new session for the evaluation
     * @return a copy of this DynamicContext for use with the given session
     */
    DynamicContext copyForSession(final Session session) {
        try {
            // Object.clone is shallow. The URL map, pending update list, sub-contexts, results,
            // token cache, statistics, options and timer maps stay shared with this context. Only
            // the session-bound values and the index plan cache are replaced below.
            final DynamicContext clone = (DynamicContext) clone();
            clone.session = session;
            clone.contextItem = session.importObject(contextItem);
            clone.creationDocument = session.importObject(creationDocument);
            // Requires declareVariables to have run, since declaredVars is null before that.
            clone.declaredVars = new LazyBinding[declaredVars.length];
            for (int i = 0; i < declaredVars.length; i++) {
                clone.declaredVars[i] = declaredVars[i].copyForSession(session);
            }
            // A fresh plan cache: plans cached here are not carried over to the new session.
            clone.indexPlans = createIndexPlanCache();
            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }

    public String getOption(final Settings.Type type) {
        // Returns null when no options map was supplied; getOptions returns the null map itself in
        // that case.
        return options != null ? options.get(type) : null;
    }

    public PrintWriter getDebugStream() {
        return debugStream;
    }

    public PrintWriter getDebugStream(final QName optionname) {
        // debugStreamsByOption must not be null here. The general debug stream is used when
        // nothing is registered for this option.
        PrintWriter pw = debugStreamsByOption.get(optionname);
        if (pw == null) {
            pw = getDebugStream();
        }
        return pw;
    }

    private HashMap<Object, ProfileStatistics> statsByIdentifier;

    /**
     * Returns null for an unknown identifier; only getOrCreateStats adds entries.
     */
    public ProfileStatistics getStats(final Object identifier) {
        if (statsByIdentifier == null) {
            statsByIdentifier = Maps.newHashMap();
        }
        return statsByIdentifier.get(identifier);
    }

    /**
     * Statistics are created against the session current at the first request, and the map is
     * shared with copies made by copyForSession.
     */
    public ProfileStatistics getOrCreateStats(final Object identifier) {
        if (statsByIdentifier == null) {
            statsByIdentifier = Maps.newHashMap();
        }
        ProfileStatistics stats = statsByIdentifier.get(identifier);
        if (stats == null) {
            stats = new ProfileStatistics(session);
            statsByIdentifier.put(identifier, stats);
        }
        return stats;
    }

    /**
     * Init the arrays for the declared variables
     */
    public void declareVariables(final XQueryContext context_, List<VariableDef> vars) {
        // Replaces any earlier bindings. Slot i holds vars.get(i), which getDeclaredVar(i) relies
        // on.
        final int numDeclaredVars = vars.size();
        declaredVars = new LazyBinding[numDeclaredVars];
        for (int i = 0; i < numDeclaredVars; i++) {
            declaredVars[i] = new LazyBinding(vars.get(i), context_);
        }
    }

    private LinkedHashMap<IndexPlanKey, IndexPlanNode> indexPlans = createIndexPlanCache();

    // Access-ordered cache holding at most 100 index plans
    private LinkedHashMap<IndexPlanKey, IndexPlanNode> createIndexPlanCache() {
        // The third argument true orders entries by access, so get and put move an entry to the
        // end and removeEldestEntry drops the least recently used one. Putting a 101st distinct
        // plan evicts one. The values 5 and 0.75 only size the table.
        return new LinkedHashMap<IndexPlanKey, IndexPlanNode>(5, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<IndexPlanKey, IndexPlanNode> eldest) {
                return size() > 100;
            }
        };
    }

    public void putIndexPlan(final IndexPlanKey description, final IndexPlanNode indexPlan) {
        indexPlans.put(description, indexPlan);
    }

    public IndexPlanNode getIndexPlan(final IndexPlanKey description) {
        return indexPlans.get(description);
    }

    public boolean hasIndexPlan(final IndexPlanKey description) {
        // containsKey does not count as an access, so it does not protect an entry from eviction.
        return indexPlans.containsKey(description);
    }

    /**
     * Returns a live, lazily filtered view. Because get restructures this access-ordered map,
     * calling getIndexPlan or putIndexPlan while iterating the view can throw
     * ConcurrentModificationException.
     */
    public Iterable<Map.Entry<IndexPlanKey, IndexPlanNode>> getIndexPlanEntries(final PathExpr expr) {
        return Iterables.filter(indexPlans.entrySet(), new Predicate<Map.Entry<IndexPlanKey, IndexPlanNode>>() {
            @Override
            public boolean apply(final Map.Entry<IndexPlanKey, IndexPlanNode> input) {
                return input.getKey().isForPathExpr(expr);
            }
        });
    }

    public void setCreationDocument(final DomDocument doc) {
        creationDocument = doc;
    }

    public void addResult(final ParallelPathExpr result) {
        results.add(result);
    }

    public Set<ParallelPathExpr> getResults() {
        return results;
    }

    public void clearResults() {
        results.clear();
    }

    public Map<Settings.Type, String> getOptions() {
        return options;
    }

    public TokenCache getState() {
        return state;
    }
}
