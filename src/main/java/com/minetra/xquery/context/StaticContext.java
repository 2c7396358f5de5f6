/*
 * Holds the per-query state that evaluation reads and shares: the session, the context item and
 * base URI, external parameters, declared variables, user and external functions, collation,
 * security policy, the pending update list, a creation document for new fragments, and hooks for
 * document filtering, full-text, timers, profiling and parallel execution. The constructor fixes
 * most settings from the compiler's static settings and derives the base URI and default collation
 * when none is given. initializeDeclaredVariables must run before declared variables are read or
 * the context is imported. Some members are created lazily on first use (creation document,
 * sub-context map, statistics map), and importInto clones the context into another session with
 * session-bound objects re-imported and an empty index-plan cache.
 */
package com.minetra.xquery.context;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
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
import com.minetra.xquery.TimerExpr;
import com.minetra.xquery.XQueryCompiler;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.comparison.UnicodeUTF16Collator;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.fts.search.Terms;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.IndexPlan;
import com.minetra.xquery.pathexpr.IndexPlanDescription;
import com.minetra.xquery.pathexpr.ParallelMultiLibraryChildResult;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xquery.profiling.ProfiledDocumentFilter;
import com.minetra.xquery.updates.Modification;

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

public class StaticContext implements Cloneable
{
    private final String baseURI;

    private final StringCollator defaultCollation;

    private final String defaultCollationURI;

    private Session session;

    private DomNode userContext;

    /**
     * When true and no context node was given, getUserContext(false) yields null instead of the
     * database root.
     */
    private final boolean undefinedContextItem;

    private final Map<QName, List<?>> params;

    private DomDocument creationDocument;

    /**
     * Filled by initializeDeclaredVariables and null until then.
     */
    private DeclaredVar[] declaredVars;

    private final List<UserFunctionDef> functionList;

    private List<Modification> modifications = new ArrayList<Modification>();

    /**
     * Created lazily by addSubContext, so null means no sub-context was ever added.
     */
    private Map<String, XQueryContext> subContexts;

    private final Map<URI, DomDocument> urlmap = new HashMap<URI, DomDocument>();

    /* XQuery functions return times in UTC; adjust as appropriate */
    private final GregorianCalendar currentTime = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));

    private final boolean preserveTypes;

    private final boolean preserveNamespaces;

    private final MinetraXQueryPolicyIf securityPolicy;

    private final Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions;

    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    private Executor parallelExecutor;

    private final int maxQueueSize;

    private MinetraXQueryFilterIf documentFilter;

    private int documentFilterSizeHint;

    private final MinetraThesaurusHandlerIf thesaurusHandler;

    private final MinetraXQueryExtensionFunctionIf highlighter;

    private final MinetraScoreBoostFactorIf boostFactor;

    private final MinetraWeightedFreshnessBoostIf weightedFreshnessBoost;

    /**
     * Insertion-ordered set, so a repeated term is kept once, in first-seen order.
     */
    private final Collection<Terms> fullTextSearchTokens = Sets.newLinkedHashSet();

    private final String queryText;

    /**
     * Stopwatches by label; the map passed to the constructor is kept, not copied, so setTimer
     * changes it too.
     */
    private final Map<String, TimerExpr.StopWatch> timers;

    private final Map<Settings.Type, String> options;

    private final PrintWriter debugStream;

    private final Map<QName, PrintWriter> debugStreamsByOption;

    private final XQueryResolverIf resolver;

    /**
     * Hash set, so adding an equal result twice keeps one entry until clearParallelJobExecutions
     * empties it.
     */
    private final Set<ParallelMultiLibraryChildResult> parallelExecutionBackgroundThreads = Sets.newHashSet();

    private final FullTextTokenizedSearches fullTextTokensCache = new FullTextTokenizedSearches();

    /**
     * Created lazily by the statistic getters.
     */
    private HashMap<Object, PerformanceStatistic> performanceStats;

    public StaticContext(Session session, DomNode context, boolean undefinedContextItem,
            Map<QName, List<?>> params, DomDocument creationDoc, List<UserFunctionDef> functionDefs,
            Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions,
            XQueryCompiler.StaticXQuerySettings staticSettings, MinetraXQueryPolicyIf securityPolicy,
            MinetraXQueryCompilerIf.XMLVersion xmlVersion, Executor parallelExecutor,
            int maxQueueSize, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint,
            MinetraThesaurusHandlerIf thesaurusHandler, MinetraXQueryExtensionFunctionIf highlighter,
            MinetraScoreBoostFactorIf factor, MinetraWeightedFreshnessBoostIf weightedFreshnessBoost,
            String queryText, Map<String, TimerExpr.StopWatch> timers, Map<Settings.Type, String> options,
            PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver)
    {
        this.session = session;
        this.userContext = context;
        this.undefinedContextItem = undefinedContextItem;
        this.params = params;
        this.creationDocument = creationDoc;
        this.functionList = functionDefs;
        this.externalFunctions = externalFunctions;
        this.preserveTypes = staticSettings.isConstructionModePreserve();
        this.preserveNamespaces = staticSettings.isCopyNamespaceNodePreserve();
        this.securityPolicy = securityPolicy;
        this.options = options;
        this.debugStream = debugStream;
        this.debugStreamsByOption = debugStreamsByOption;
        this.resolver = resolver;
        // A declared default collation is resolved from its URI through XQueryUtil; without one,
        // the codepoint collator and the matching codepoint collation URI are used.
        String collation = staticSettings.getDefaultCollation();
        if (collation != null)
        {
            this.defaultCollation = XQueryUtil.getCollator(null, collation, null);
            this.defaultCollationURI = collation;
        }
        else
        {
            this.defaultCollation = UnicodeUTF16Collator.getInstance();
            this.defaultCollationURI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
        }
        this.xmlVersion = xmlVersion;
        this.parallelExecutor = parallelExecutor;
        this.maxQueueSize = maxQueueSize;
        // Runs after session is assigned because the profiling branch creates its statistic with
        // this session.
        initDocumentFilter(documentFilter, staticSettings);
        this.thesaurusHandler = thesaurusHandler;
        this.documentFilterSizeHint = documentFilterSizeHint;
        this.highlighter = highlighter;
        this.boostFactor = factor;
        this.weightedFreshnessBoost = weightedFreshnessBoost;
        this.queryText = queryText;
        this.timers = timers;

        if (staticSettings.getBaseURI() == null)
        {
            // Without an explicit base-uri, derive it from the user context: the library itself, or the
            // library owning the context document.
            DomBasicLibraryChild lib = getUserContext(true);
            // A context of node type 201 supplies its own path (getContextLibrary casts the same
            // case to DomLibrary); any other node uses its owning library's path, or the root path
            // when it has no owning library.
            if (lib.getNodeType() == 201)
            {
                baseURI = lib.getFullPath();
            }
            else
            {
                DomLibrary parentLibrary = lib.getOwnerLibrary();
                if (parentLibrary == null)
                {
                    baseURI = "/";
                }
                else
                {
                    baseURI = parentLibrary.getFullPath();
                }
            }
        }
        else
        {
            this.baseURI = staticSettings.getBaseURI();
        }
    }

    /**
     * With a non-null filter and the profile option parsed as true, the filter is wrapped in a
     * ProfiledDocumentFilter whose statistic is keyed by the wrapper itself; otherwise the filter
     * is stored unchanged. A null filter leaves documentFilter null, which hasDocumentFilter and
     * applyDocumentFilter treat as no filtering.
     */
    private void initDocumentFilter(MinetraXQueryFilterIf filter, XQueryCompiler.StaticXQuerySettings staticSettings)
    {
        if (filter != null)
        {
            String option = (String) staticSettings.getOptions().get(Settings.Type.PROFILE.getQName());
            if (option != null && XQueryUtil.parseBoolean(option))
            {
                ProfiledDocumentFilter profiledDocumentFilter = new ProfiledDocumentFilter(filter);
                profiledDocumentFilter.setStatistic(getOrCreatePerformanceStatistic(profiledDocumentFilter));
                this.documentFilter = profiledDocumentFilter;
            }
            else
                this.documentFilter = filter;
        }
    }

    /**
     * Uses the same rules as the base URI derivation, but returns the database root object itself
     * when the context has no owning library.
     */
    public DomLibrary getContextLibrary()
    {
        DomBasicLibraryChild context = getUserContext(true);
        if (context.getNodeType() == 201)
        {
            return (DomLibrary) context;
        }
        else
        {
            DomLibrary parentLibrary = context.getOwnerLibrary();
            if (parentLibrary == null)
                return getSession().getDatabase().getRoot();
            else
                return parentLibrary;
        }
    }

    public String getQueryText()
    {
        return queryText;
    }

    public Session getSession()
    {
        return session;
    }

    /**
     * Each call returns a fresh iterator over the bound values, or null when no parameter with
     * that name was supplied.
     */
    public Iterator<?> getParam(QName name)
    {
        List<?> list = params.get(name);
        return list == null ? null : list.iterator();
    }

    /**
     * Returns the user query context, which is the item the query starts operating on. Is either a document
     * (can also be a library fragment) or the database.
     * 
     * @param fallbackToDatabaseRoot boolean indicating whether or not to return the database root node if no user
     *            context node is present in the static context. <br>
     *            With fallbackToDatabaseRoot true, the database is returned as context node.
     */
    public DomBasicLibraryChild getUserContext(boolean fallbackToDatabaseRoot)
    {
        // With no context node, null comes back only when the caller declines the fallback and the
        // context item is undefined; every other case yields the database root.
        if (userContext == null)
            return (!fallbackToDatabaseRoot && undefinedContextItem) ? null : session.getDatabase().getRoot();
        if (userContext instanceof DomBasicLibraryChild)
        {
            return (DomBasicLibraryChild) userContext;
        }
        // Nodes that are not library children are represented by their owning document.
        return userContext.getOwnerDomDocument();
    }

    /**
     * Internal; returns the actual item in the static context - can be any node.
     * 
     * @see #getUserContext(boolean)
     */
    DomNode getContextNode()
    {
        return userContext;
    }

    /**
     * Returns the document to create any fragments in. This is either the document set explicitly or an empty
     * temporary document.
     */
    public DomDocument getCreationDocument()
    {
        // Created once on first request and then reused, so fragments built by this query share
        // one document unless setCreationDocument replaces it; its document URI is the base URI
        // fixed in the constructor.
        if (creationDocument == null)
        {
            creationDocument = getSession().createTemporaryDocument();
            if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11)
                creationDocument.setXmlVersion("1.1");
            creationDocument.setDocumentURI(getBaseURI());
        }
        return creationDocument;
    }

    /**
     * Indexes the array built by initializeDeclaredVariables; before that it throws
     * NullPointerException, and an index outside the declared list throws
     * ArrayIndexOutOfBoundsException.
     */
    public DeclaredVar getDeclaredVar(int index)
    {
        return declaredVars[index];
    }

    public MinetraXQueryExtensionFunctionIf getExternalFunction(QName name)
    {
        return externalFunctions.get(name);
    }

    public List<UserFunctionDef> getFunctionList()
    {
        return functionList;
    }

    /**
     * The calendar was created with this context, so every call sees the same instant. With a
     * zone, hours and minutes become a millisecond offset (5 hours 30 minutes gives 60000 × 330 =
     * 19,800,000 ms) applied to a clone, so the shared UTC calendar is untouched; without a zone
     * the shared instance itself is returned and must not be changed by callers.
     */
    public GregorianCalendar getCurrentTime(String timeZone)
    {
        if (timeZone != null)
        {
            XQueryDayTimeDurationValue timeZoneValue = new XQueryDayTimeDurationValue(timeZone);
            GregorianCalendar clone = (GregorianCalendar) currentTime.clone();
            clone.setTimeZone(new SimpleTimeZone(60000 * (timeZoneValue.getHour() * 60 + timeZoneValue.getMinute()),
                    "UTC"));
            return clone;
        }
        return currentTime;
    }

    public Map<URI, DomDocument> getURLMap()
    {
        return urlmap;
    }

    /**
     * Sub-contexts are keyed by namespace; a second context for the same namespace replaces the
     * first.
     */
    public void addSubContext(String ns, XQueryContext context)
    {
        if (subContexts == null)
            subContexts = new HashMap<String, XQueryContext>();
        subContexts.put(ns, context);
    }

    public XQueryContext getSubContext(String ns)
    {
        if (subContexts != null)
            return subContexts.get(ns);
        return null;
    }

    /**
     * Records an update only when the security policy allows updates; otherwise nothing is
     * recorded and a security exception is thrown for the given query location.
     */
    void addModification(Modification modification, XQueryStackTraceElement info)
    {
        if (securityPolicy.allowUpdates())
        {
            modifications.add(modification);
        }
        else
        {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to perform updates");
        }
    }

    /**
     * Appends the modifications of every sub-context, in HashMap iteration order, to this
     * context's own list and returns that live list rather than a copy.
     */
    public List<Modification> getModifications()
    {
        // First add all modifications from nested sub-contexts.
        if (subContexts != null)
        {
            for (XQueryContext subContext : subContexts.values())
            {
                modifications.addAll(subContext.getModifications());
            }
        }
        return modifications;
    }

    public String getBaseURI()
    {
        return baseURI;
    }

    public StringCollator getDefaultCollation()
    {
        return defaultCollation;
    }

    public String getDefaultCollationURI()
    {
        return defaultCollationURI;
    }

    /**
     * Both timer methods pass the variable number to every registered stopwatch; the empty check
     * only skips the loop.
     */
    public void pauseAllTimers(int varnum)
    {
        if (timers.isEmpty())
            return;

        for (TimerExpr.StopWatch timer : timers.values())
        {
            timer.stopOnVar(varnum);
        }
    }

    public void resumeAllTimers(int varnum)
    {
        if (timers.isEmpty())
            return;

        for (TimerExpr.StopWatch timer : timers.values())
        {
            timer.startOnVar(varnum);
        }
    }

    public void setTimer(String label, TimerExpr.StopWatch timer)
    {
        timers.put(label, timer);
    }

    public boolean getPreserveTypes()
    {
        return preserveTypes;
    }

    /**
     * Swaps in the list that addModification will fill and returns the previous one, so a caller
     * can collect updates separately and later restore the old list by passing it back.
     */
    public List<Modification> setNewModificationList(List<Modification> newList)
    {
        List<Modification> tmp = modifications;
        modifications = newList;
        return tmp;
    }

    public boolean getPreserveNamespaces()
    {
        return preserveNamespaces;
    }

    MinetraXQueryPolicyIf getSecurityPolicy()
    {
        return securityPolicy;
    }

    public XQueryResolverIf getResolver()
    {
        return resolver;
    }

    public Executor getParallelExecutor()
    {
        return parallelExecutor;
    }

    public int getParallelJobMaxQueueSize()
    {
        return maxQueueSize;
    }

    public MinetraXQueryFilterIf getDocumentFilter()
    {
        return documentFilter;
    }

    public boolean hasDocumentFilter()
    {
        return documentFilter != null;
    }

    public int getDocumentFilterSizeHint()
    {
        return documentFilterSizeHint;
    }

    /**
     * Returns the input list itself when it is empty or no filter is set. Otherwise it checks for
     * interruption first, then gives the filter a callback through which it may replace this
     * context's filter or size hint for later calls; setting the filter to null turns filtering
     * off.
     */
    public <T extends MinetraXQueryFilterIf.Item> List<T> applyDocumentFilter(List<T> sequence)
    {
        if (sequence.isEmpty() || (documentFilter == null))
        {
            return sequence;
        }
        getSession().checkInterrupt();

        return documentFilter.filter(sequence, new MinetraXQueryFilterIf.FilterModifier()
        {
            @Override
            public void setFilter(MinetraXQueryFilterIf filter)
            {
                StaticContext.this.documentFilter = filter;
            }

            @Override
            public void setSizeHint(int sizeHint)
            {
                StaticContext.this.documentFilterSizeHint = sizeHint;
            }
        });
    }

    public MinetraThesaurusHandlerIf getThesaurusHandler()
    {
        return thesaurusHandler;
    }

    public MinetraXQueryExtensionFunctionIf getHighlighter()
    {
        return highlighter;
    }

    public MinetraScoreBoostFactorIf getScoreBoostFactor()
    {
        return boostFactor;
    }

    public MinetraWeightedFreshnessBoostIf getWeightedFreshnessBoost()
    {
        return weightedFreshnessBoost;
    }

    public Collection<Terms> getFullTextSearchTokens()
    {
        return fullTextSearchTokens;
    }

    /**
     * Object.clone copies fields shallowly, so collections not reassigned here, such as the
     * modification list, URL map, timers, sub-contexts, parallel job set and token cache, stay
     * shared with this context. Session-bound values are imported into the target session, and
     * declaredVars must already be initialized because its length is read.
     */
    StaticContext importInto(Session aSession, boolean disableParallelExecution)
    {
        try
        {
            StaticContext context = (StaticContext) this.clone();
            context.session = aSession;
            context.userContext = aSession.importObject(this.userContext);
            context.creationDocument = aSession.importObject(this.creationDocument);
            context.declaredVars = new DeclaredVar[declaredVars.length];
            // When parallel execution is disabled, this context's executor is null while the
            // variables are imported and is restored in finally even if an import throws; the lock
            // keeps concurrent imports from overlapping that swap.
            synchronized (this)
            {
                Executor old = parallelExecutor;
                try
                {
                    if (disableParallelExecution)
                        this.parallelExecutor = null;

                    for (int i = 0; i < declaredVars.length; i++)
                    {
                        context.declaredVars[i] = declaredVars[i].importInto(aSession);
                    }
                }
                finally
                {
                    this.parallelExecutor = old;
                }
            }
            // The clone gets its own empty plan cache instead of sharing this one, and drops its
            // executor for good when parallel execution is disabled.
            context.indexplans = initIndexPlansMap();
            if (disableParallelExecution)
                context.parallelExecutor = null;
            return context;
        }
        catch (CloneNotSupportedException e)
        {
            throw new MinetraException(2, e);
        }
    }

    public String getOption(Settings.Type type)
    {
        return options != null ? options.get(type) : null;
    }

    public PrintWriter getDebugStream()
    {
        return debugStream;
    }

    /**
     * Uses the stream registered for the option name, falling back to the general debug stream,
     * which may itself be null.
     */
    public PrintWriter getDebugStream(QName name)
    {
        PrintWriter pw = debugStreamsByOption.get(name);
        if (pw == null)
            pw = getDebugStream();
        return pw;
    }

    /**
     * Only looks up, returning null for an unknown identifier, though it still creates the empty
     * map.
     */
    public PerformanceStatistic getPerformanceStatistic(Object identifier)
    {
        if (performanceStats == null)
            performanceStats = Maps.newHashMap();
        return performanceStats.get(identifier);
    }

    /**
     * The first request for an identifier creates a statistic bound to this session; later
     * requests return that same object, so measurements accumulate in one place.
     */
    public PerformanceStatistic getOrCreatePerformanceStatistic(Object identifier)
    {
        if (performanceStats == null)
            performanceStats = Maps.newHashMap();
        PerformanceStatistic stats = performanceStats.get(identifier);
        if (stats == null)
        {
            stats = new PerformanceStatistic(session);
            performanceStats.put(identifier, stats);
        }
        return stats;
    }

    /**
     * Builds one DeclaredVar per definition in list order, so getDeclaredVar indexes match
     * positions in declaredVarList; calling again replaces every earlier variable.
     */
    public void initializeDeclaredVariables(XQueryContext context, List<DeclaredVarDef> declaredVarList)
    {
        int numDeclaredVars = declaredVarList.size();
        declaredVars = new DeclaredVar[numDeclaredVars];
        for (int i = 0; i < numDeclaredVars; i++)
        {
            declaredVars[i] = new DeclaredVar(declaredVarList.get(i), context);
        }
    }

    private LinkedHashMap<IndexPlanDescription, IndexPlan> indexplans = initIndexPlansMap();

    private LinkedHashMap<IndexPlanDescription, IndexPlan> initIndexPlansMap()
    {
        // Access order plus removeEldestEntry makes this an LRU cache: once a put leaves more than
        // 100 entries, the plan untouched longest is evicted, so the 101st distinct plan drops the
        // oldest. getStoredIndexPlan counts as an access; containsStoredIndexPlan does not.
        return new LinkedHashMap<IndexPlanDescription, IndexPlan>(5, 0.75f, true)
        {
            private static final int MAX_CACHED_INDEXPLANS = 100;

            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<IndexPlanDescription, IndexPlan> eldest)
            {
                return size() > MAX_CACHED_INDEXPLANS;
            }
        };
    }

    public void storeIndexPlan(IndexPlanDescription description, IndexPlan indexPlan)
    {
        indexplans.put(description, indexPlan);
    }

    public IndexPlan getStoredIndexPlan(IndexPlanDescription description)
    {
        return indexplans.get(description);
    }

    public boolean containsStoredIndexPlan(IndexPlanDescription description)
    {
        return indexplans.containsKey(description);
    }

    /**
     * Returns a lazy filtered view over the live cache, not a snapshot; in access-order mode a
     * getStoredIndexPlan or storeIndexPlan call during iteration changes the map and makes the
     * iteration fail with ConcurrentModificationException.
     */
    public Iterable<Map.Entry<IndexPlanDescription, IndexPlan>> getAllPlansFor(final PathExpr expr)
    {
        return Iterables.filter(indexplans.entrySet(),
                new Predicate<Map.Entry<IndexPlanDescription, IndexPlan>>()
                {
                    @Override
                    public boolean apply(Map.Entry<IndexPlanDescription, IndexPlan> input)
                    {
                        return input.getKey().belongsTo(expr);
                    }
                });
    }

    public void setCreationDocument(DomDocument doc)
    {
        this.creationDocument = doc;
    }

    public void addParallelJobExecution(ParallelMultiLibraryChildResult result)
    {
        this.parallelExecutionBackgroundThreads.add(result);
    }

    public Set<ParallelMultiLibraryChildResult> getParallelExecutionResults()
    {
        return parallelExecutionBackgroundThreads;
    }

    public void clearParallelJobExecutions()
    {
        parallelExecutionBackgroundThreads.clear();
    }

    public Map<Settings.Type, String> getOptions()
    {
        return options;
    }

    public FullTextTokenizedSearches getTokenizedSearchesCache()
    {
        return fullTextTokensCache;
    }
}
