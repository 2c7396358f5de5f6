/*
 * Holds the runtime state of one XQuery evaluation: session, context item, external parameters,
 * settings taken from the static settings, declared variables, pending updates, sub-contexts per
 * file location, caches, timers and debug and statistics streams. The constructor copies the
 * settings, resolves the default collation, wraps the document filter for profiling when asked,
 * and derives the base URI from the context library when none is given. declareVars must run
 * before the declared-variable accessors, which index the array it creates. copyForSession makes a
 * shallow per-session clone that replaces the index-plan cache, index-iterator set and variable
 * array and shares the other fields.
 */
package com.minetra.xquery.context;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.index.ClosableIterator;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExecutorIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xDB_10_5_11.CodePointCollation;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.DecimalFormatProperties;
import com.minetra.xDB_10_5_11.ParallelExpr2;
import com.minetra.xquery.profiling.ProfiledDocumentFilter;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xquery.XQueryCompiler;
import com.minetra.xquery.TimerExpr;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.fts.search.SearchToken;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.IndexPlanStep;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.updates.Modification;

import java.io.PrintWriter;
import java.net.URI;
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

import org.w3c.dom.DOMConfiguration;

public class QueryContext implements Cloneable {

	private final String baseURI;
	private final Collation defaultCollation;
	private final String defaultCollationURI;
	private Session session;
	private DomNode contextItem;
	private final boolean contextUndefined;
	private final Map<QName, Iterable<?>> parameters;
	private DomDocument creationDocument;
	/**
	 * Null until declareVars runs; getDeclaredVar, evaluateDeclaredVars, copyDeclaredVars and
	 * copyForSession index it directly.
	 */
	private CachedVariable[] declaredVars;
	private final List<XQueryFunctionDefinition> functionList;
	/**
	 * Pending updates of this query; getModifications also appends those of every sub-context into
	 * this list, and swapModifications exchanges it for another list.
	 */
	private List<Modification> modifications = Lists.newArrayList();
	/**
	 * Created on the first addSubContext call and keyed by file location; while it is null,
	 * getSubContext returns null and getModifications skips sub-contexts.
	 */
	private Map<String, QueryContext2> subContexts;
	private final Map<URI, DomDocument> urlDocuments = Maps.newHashMap();
	/**
	 * Captured once when the context is built, so every read of the current time within the query
	 * sees the same instant in UTC; copies from copyForSession share this calendar.
	 */
	private final GregorianCalendar currentTime = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));
	private final boolean preserveTypes;
	private final boolean schemaAware;
	private final boolean copyNamespacesMode;
	private final boolean copyNamespaceNodeInherit, copyNamespaceNodePreserve;
 	private final MinetraXQueryPolicyIf securityPolicy;
	private final Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions;
	private final Map<QName, DecimalFormatProperties> decimalFormats;
	private final Map<String, String> namespaces;
	private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
	private Map<QName, MinetraXQueryExecutorIf> executors;
	/**
	 * The filter itself may replace this field and the size hint through the FilterModifier passed
	 * in filterSequence.
	 */
	private MinetraXQueryFilterIf documentFilter;
	private int documentFilterSizeHint;
	private final MinetraThesaurusHandlerIf thesaurusHandler;
	private final MinetraXQueryExtensionFunctionIf highlighter;
	private final MinetraScoreBoostFactorIf scoreBoostFactor;
	private final MinetraWeightedFreshnessBoostIf freshnessBoost;
	/**
	 * A linked hash set keeps tokens in insertion order and drops duplicates.
	 */
	private final Collection<SearchToken> fullTextSearchTokens = Sets.newLinkedHashSet();
	private final String queryText;
	private final Map<String, TimerExpr.StopWatch> timers;
	private final Map<Settings.Type, String> options;
	private final PrintWriter debugStream;
	private final Map<QName, PrintWriter> debugStreamsByOption;
	private final Map<QName, PrintWriter> statisticsStreamsByOption;
	private final XQueryResolverIf resolver;
	private final DOMConfiguration parseConfiguration;
	private final Set<ParallelExpr2> changedResults = Sets.newHashSet();
	// index iterators collected during evaluation
    private Set<ClosableIterator> indexIterators = Sets.newHashSet();

    /**
     * One instance per constructed context; copies from copyForSession share it because the clone
     * is shallow.
     */
    private final FunctionCallCache stateHolder = new FunctionCallCache();

	public QueryContext(Session sesion,
						DomNode contextItem,
						boolean contextUndefined,
						Map<QName, Iterable<?>> parameters,
						DomDocument creationDocument,
						List<XQueryFunctionDefinition> functionList,
						Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions,
						XQueryCompiler.StaticXQuerySettings staticSettings,
						MinetraXQueryPolicyIf securityPolicy,
						MinetraXQueryCompilerIf.XMLVersion xmlVersion,
						Map<QName, MinetraXQueryExecutorIf> executors,
						MinetraXQueryFilterIf documentFilter,
						int documentFilterSizeHint,
						MinetraThesaurusHandlerIf thesaurusHandler,
						MinetraXQueryExtensionFunctionIf highlighter,
						MinetraScoreBoostFactorIf bFactor,
						MinetraWeightedFreshnessBoostIf weightedFreshnessBoost,
						String queryText,
						Map<String, TimerExpr.StopWatch> timers,
						Map<Settings.Type, String> options,
						PrintWriter debugStream,
						Map<QName,PrintWriter> debugStreamsByOption,
						Map<QName,PrintWriter> statisticsStreamsByOption,
						XQueryResolverIf resolver,
						DOMConfiguration parseConfiguration) {

		this.session = sesion;
		this.contextItem = contextItem;
		this.contextUndefined = contextUndefined;
		this.parameters = parameters;
		this.creationDocument = creationDocument;
		this.functionList = functionList;
		this.externalFunctions = externalFunctions;
		this.decimalFormats = staticSettings.getDecimalFormats();
		this.namespaces = staticSettings.getNamespaces();
		this.preserveTypes = staticSettings.isConstructionModePreserve();
		String schemaAwareOption = staticSettings.getOptions().get(MinetraXQueryQueryIf.XQUERY_SCHEMA_AWARE_OPTION);
		// An absent option counts as false; only a value that parses as true turns schema
		// awareness on.
		this.schemaAware = schemaAwareOption != null && TypeConverter.parseBoolean(schemaAwareOption);
		this.copyNamespacesMode = staticSettings.isCopyNamespacesMode();
		this.copyNamespaceNodeInherit = staticSettings.isCopyNamespaceNodeInherit();
		this.copyNamespaceNodePreserve = staticSettings.isCopyNamespaceNodePreserve();
		this.securityPolicy = securityPolicy;
		this.options = options;
		this.debugStream = debugStream;
		this.debugStreamsByOption = debugStreamsByOption;
		this.statisticsStreamsByOption = statisticsStreamsByOption;
		this.resolver = resolver;
		this.parseConfiguration = parseConfiguration;

		String collationUri = staticSettings.getDefaultCollation();
		// A named default collation is looked up by its URI; otherwise the codepoint collation and
		// its standard URI are used, so both fields are always set.
		if ( collationUri != null ) {
			 this.defaultCollation = TypeConverter.getCollationByName(null, collationUri, null);
			 this.defaultCollationURI = collationUri;
		} else {
			this.defaultCollation = CodePointCollation.getInstance();
			this.defaultCollationURI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
		}
		this.xmlVersion = xmlVersion;
		this.executors = executors;
		// Runs after session is assigned, since the profiling branch calls getOrCreateStatistics,
		// which passes session to the new statistic.
		initDocumentFilter( documentFilter, staticSettings );
        
        this.thesaurusHandler = thesaurusHandler;
        this.documentFilterSizeHint = documentFilterSizeHint;
        this.highlighter = highlighter;
        this.scoreBoostFactor = bFactor;
        this.freshnessBoost = weightedFreshnessBoost;
        this.queryText = queryText;
        this.timers = timers;
		// Without a static base URI, the base is the full path of the user context when it is a
		// library node, else of its owner library, or "/" when it has none; with no context item
		// the database root is used.
		if (staticSettings.getBaseURI() == null) {
			// the path of the context item is the base uri;
			DomBasicLibraryChild lib = getUserContext(true);
			// 201 is the library node type
			if (lib.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
				baseURI = lib.getFullPath();
			}
			else {
				DomLibrary node = lib.getOwnerLibrary();
				if (node == null)
					baseURI = "/";
				else
					baseURI = node.getFullPath();
			}
		} else {
			baseURI = staticSettings.getBaseURI();
		}
	}

    private void initDocumentFilter(MinetraXQueryFilterIf documentFilter, XQueryCompiler.StaticXQuerySettings staticSettings) {
    	// With a null filter the field stays null. When the profile option parses as true, the
    	// filter is wrapped and its statistic is keyed by the wrapper object itself.
    	if (documentFilter != null) {
			String option = staticSettings.getOptions().get(Settings.Type.PROFILE.getQName());
			if (option != null && TypeConverter.parseBoolean(option)) {
				ProfiledDocumentFilter profiledDocumentFilter = new ProfiledDocumentFilter( documentFilter );
				profiledDocumentFilter.setStatistic( getOrCreateStatistics(profiledDocumentFilter) );
				this.documentFilter = profiledDocumentFilter;
			} else {
			    this.documentFilter = documentFilter;
			}
		}
	}

	/**
	 * Follows the same steps as the base-URI derivation but falls back to the database root
	 * library instead of "/" when the context has no owner library.
	 */
	public DomLibrary getContextLibrary() {
		DomBasicLibraryChild contextItem = getUserContext(true);
		if (contextItem.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
			return (DomLibrary) contextItem;
		}
		else {
			DomLibrary parentLibrary = contextItem.getOwnerLibrary();
			if (parentLibrary == null)
				return getSession().getDatabase().getRoot();
			else
				return parentLibrary;
		}
	}
    
    public String getQueryText() {
        return queryText;
    }

	public Session getSession() {
		return session;
	}

	/*
	 * Try to get an external parameter
	 */
	public java.util.Iterator<?> getParam(QName qName) {
		// An unknown name gives null; each call starts a new iterator over the stored sequence.
		Iterable<?> seq = parameters.get(qName);
		return seq == null ? null : seq.iterator();
	}

	/**
	 *
	 * @param fallbackToDatabaseRoot determines the behaviour when there is no context item:
	 * when false is used and the context item is undefined, a null reference is returned,
	 * otherwise the root of the current database is returned as default context.
	 * @return the user or default context node
	 */
	public DomBasicLibraryChild getUserContext(boolean fallbackToDatabaseRoot) {
		// With no context item, null is returned only when fallback is off and the context is
		// undefined; in every other case the database root is returned. A node that is not a
		// DomBasicLibraryChild is replaced by its containing node.
		if (contextItem == null) {
			return fallbackToDatabaseRoot || !contextUndefined ? session.getDatabase().getRoot() : null;
		} else if (contextItem  instanceof  DomBasicLibraryChild) {
			return (DomBasicLibraryChild) contextItem;
		} else {
			return contextItem.getOwnerDomDocument();
		}
	}

	DomNode getContextNode() {
		return contextItem;
	}

	public DomDocument getCreationDocument() {
		// Created lazily at most once, unless setCreationDocument replaces it; it is marked XML
		// 1.1 when the query targets that version and takes the base URI as its document URI.
		if (creationDocument == null) {
			creationDocument = getSession().createTemporaryDocument();
			if(xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
				creationDocument.setXmlVersion("1.1");
			}
			creationDocument.setDocumentURI(getBaseURI());
		}
		return creationDocument;
	}

	public CachedVariable getDeclaredVar(int index) {
		return declaredVars[index];
	}

	public MinetraXQueryExtensionFunctionIf getExternalFunction(QName id) {
		return externalFunctions.get(id);
	}

	public List<XQueryFunctionDefinition> getFunctionList() {
		return functionList;
	}

	public Map<QName, DecimalFormatProperties> getDecimalFormats() {
		return decimalFormats;
	}

	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	public GregorianCalendar getCurrentTime(final String tzd) {
		// Null or empty returns the shared calendar itself, so callers must not modify it.
		if (tzd == null || tzd.length() == 0) {
			return currentTime;
		}

        DayTimeDuration timeZoneValue = new DayTimeDuration(tzd);
        GregorianCalendar clone = (GregorianCalendar)currentTime.clone();
        // The offset is converted to milliseconds; a duration of 2 hours 30 minutes gives
        // (2*60+30)*60*1000 = 9000000 ms. Applying it to a clone leaves the shared UTC calendar
        // untouched.
        clone.setTimeZone(new SimpleTimeZone(60 * 1000 * (timeZoneValue.getHour() * 60 + timeZoneValue.getMinute()), "UTC"));
        return clone;
	}

	public Map<URI, DomDocument> getURLMap() {
		return urlDocuments;
	}


	public void addSubContext(String fileLocation, QueryContext2 context) {
		if (subContexts == null) {
			subContexts = Maps.newHashMap();
		}
		subContexts.put(fileLocation, context);
	}

	public QueryContext2 getSubContext(String fileLocation) {
		if (subContexts != null) {
			return subContexts.get(fileLocation);
		} else {
			return null;
		}
	}

	void addModification(Modification modification, XQueryStackTraceElement info) {
		// Updates are recorded only when the security policy allows them; otherwise the exception
		// carries the stack-trace info of the calling expression.
		if (securityPolicy.allowUpdates())
			modifications.add(modification);
		else
			throw new MinetraXQuerySecurityException(info, "Query not allowed to perform updates");
	}

	public List<Modification> getModifications() {
		// Each call appends every sub-context's modifications to this context's own list and
		// returns that list itself, not a copy.
		if (subContexts != null) {
			for (Iterator<QueryContext2> i = subContexts.values().iterator(); i.hasNext();) {
				QueryContext2 subContext = i.next();
				modifications.addAll(subContext.getModifications());
			}
		}
		return modifications;
	}

	public String getBaseURI() {
		return baseURI;
	}

	public Collation getDefaultCollation() {
		return defaultCollation;
	}

	public String getDefaultCollationURI() {
		return defaultCollationURI;
	}

	/**
	 * Each stopwatch receives the variable number and decides itself whether to stop;
	 * VariableAccessExpr calls this and resumeAllTimers around every fetch of a variable value.
	 */
	public void pauseAllTimers(int varnum) {
		if (timers.isEmpty()) {
			return;
		}

		for (TimerExpr.StopWatch timer: timers.values()) {
			timer.stopOnVar(varnum);
		}
	}

	public void resumeAllTimers(int varnum) {
		if (timers.isEmpty()) {
			return;
		}

		for (TimerExpr.StopWatch timer: timers.values()) {
			timer.startOnVar(varnum);
		}
	}

	public void setTimer(String timerName, TimerExpr.StopWatch stopWatch) {
		timers.put(timerName, stopWatch);
		
	}

    public boolean getPreserveTypes() {
        return preserveTypes;
    }

	/**
	 * True when the schema-aware option is set on the static settings.
	 */
	public boolean isSchemaAware() {
		return schemaAware;
	}

	/**
	 * Installs newList and returns the previous list, so the caller can later swap it back.
	 */
	public List<Modification> swapModifications(List<Modification> newList){
		List<Modification> tmp = this.modifications;
		this.modifications = newList;
		return tmp;
	}

	public boolean isCopyNamespacesDeclared() {
		return copyNamespacesMode;
	}

	public boolean isCopyNamespacesInherit() {
		return copyNamespaceNodeInherit;
	}

	public boolean isCopyNamespacesPreserve() {
		return copyNamespaceNodePreserve;
	}

	MinetraXQueryPolicyIf getSecurityPolicy() {
		return securityPolicy;
	}

    public XQueryResolverIf getResolver() {
        return resolver;
    }

	public DOMConfiguration getParseConfiguration() {
		return parseConfiguration;
	}

	/**
	 * Null when no executors are configured, which includes copies made with parallel execution
	 * disabled, or when none is registered under the name.
	 */
	public Executor getExecutor(QName name) {
		if (executors != null) {
			MinetraXQueryExecutorIf executor = executors.get(name);
			return executor != null ? executor.getExecutor() : null;
		} else {
			return null;
		}
	}

	/**
	 * When no executor is registered under the name, defaults apply: queue size 100 here, 1 item
	 * per thread and 100 threads in the next two methods.
	 */
	public int getExecutorMaxQueueSize(QName name) {
		if (executors != null) {
			MinetraXQueryExecutorIf executor = executors.get(name);
			if (executor != null) {
				return executor.getMaxQueueSize();
			}
		}
		return 100;
	}

    public int getExecutorMaxItemsPerThread(QName name) {
        if (executors != null) {
            MinetraXQueryExecutorIf executor = executors.get(name);
            if (executor != null) {
                return executor.getMaxItemsPerThread();
            }
        }
        return 1;
    }

    public int getExecutorMaxNumThreads(QName name) {
        if (executors != null) {
            MinetraXQueryExecutorIf executor = executors.get(name);
            if (executor != null) {
                return executor.getMaxNumThreads();
            }
        }
        return 100;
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


	public <T extends MinetraXQueryFilterIf.Item> List<T> filterSequence(List<T> sequence) {
		// Empty input or no filter returns the input list itself, without an interrupt check.
		if (sequence.isEmpty() || documentFilter == null) {
			return sequence;
		}

		getSession().checkInterrupt();

		// The filter may, through this callback, replace the filter and size hint used by later
		// calls on this context.
		List<T> filteredSequence = documentFilter.filter(sequence, new MinetraXQueryFilterIf.FilterModifier() {
			@Override
			public void setFilter(MinetraXQueryFilterIf filter) {
				documentFilter = filter;
			}

			@Override
			public void setSizeHint(int sizeHint) {
				documentFilterSizeHint = sizeHint;
			}
		});

		return filteredSequence;
	}

    public MinetraThesaurusHandlerIf getThesaurusHandler() {
        return thesaurusHandler;
    }
    
    public MinetraXQueryExtensionFunctionIf getHighlighter() {
    	return highlighter;
    }

    public MinetraScoreBoostFactorIf getScoreBoostFactor(){
		return scoreBoostFactor;
	}

	public MinetraWeightedFreshnessBoostIf getFreshnessBoost() {
		return freshnessBoost;
	}

    public Collection<SearchToken> getFullTextSearchTokens() {
        return fullTextSearchTokens;
    }


	public void evaluateDeclaredVars(boolean[] usedVarAddresses) {
		// A null usedVarAddresses means every variable; otherwise only indexes flagged true are
		// fetched, and the flags array must be at least as long as declaredVars.
		for (int i = 0; i < declaredVars.length; i++) {
			CachedVariable declaredVar = declaredVars[i];
			if (usedVarAddresses == null || usedVarAddresses[i]) {
				declaredVar.fetchAll();
			}
		}
	}

	private void copyDeclaredVars(Session sesion, QueryContext context, boolean[] usedVarAddresses) {
		// Only flagged slots of the target array are filled; unflagged slots stay null in the
		// copy.
		for (int i = 0; i < declaredVars.length; i++) {
			CachedVariable declaredVar = declaredVars[i];
			if (usedVarAddresses == null || usedVarAddresses[i] ) {
				context.declaredVars[i] = declaredVar.copyForSession( sesion );
			}
		}
	}

	QueryContext copyForSession(Session session, boolean disableParallelExecution, boolean declaredVariablesEvaluated, boolean[] usedVarAddresses) {
		try {
			// Object.clone gives a shallow copy: maps, timers, statistics, the modification list
			// and the state holder are shared with this context unless reassigned below.
			QueryContext context = (QueryContext) clone();
			context.session = session;
			context.contextItem = session.importObject(contextItem);
			context.creationDocument = session.importObject(creationDocument);
			// A fresh array keeps the copy's variables apart from this context's.
			context.declaredVars = new CachedVariable[this.declaredVars.length];
			if (declaredVars.length > 0 ) {
				// Already evaluated variables are copied directly. Otherwise copying runs under
				// this context's lock, with its executors set to null while parallel execution is
				// disabled; the finally block restores them even if copying throws.
				if ( declaredVariablesEvaluated ) {
					copyDeclaredVars(session, context, usedVarAddresses);
				} else {
					synchronized ( this ) {
						Map<QName, MinetraXQueryExecutorIf> old = this.executors;
						try {
							if (disableParallelExecution) {
								this.executors = null; // Set executors on null to avoid nested concurrency
							}
							copyDeclaredVars(session, context, usedVarAddresses);
						} finally {
							this.executors = old;
						}
					}
				}
			}
			// Each copy gets its own index-plan cache and index-iterator set, so plans and
			// iterators recorded in one copy are not seen by another.
			context.indexPlanCache = createPlanCache();
			if (disableParallelExecution) {
				context.executors = null; // Set executors on null to avoid nested concurrency
			}
			context.indexIterators = Sets.newHashSet();
			return context;
		} catch (CloneNotSupportedException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}
	

	public String getOption( Settings.Type type ) {
		return options != null ? options.get(type) : null;
	}

	public PrintWriter getDebugStream() {
		return debugStream;
	}

	public PrintWriter getDebugStream(QName name) {
		//return xquery debugging by default:
		PrintWriter pw = debugStreamsByOption.get(name);
		if (pw == null) {
			pw = getDebugStream();
		}
		return pw;
	}

	PrintWriter getStatisticsStream(QName name) {
		return statisticsStreamsByOption.get(name);
	}
 
    /**
     * Created lazily by either accessor and keyed by identifier objects through their equals and
     * hashCode.
     */
    private HashMap<Object, PerformanceStatistic> statistics;
	/**
	 * Returns null when no statistic exists yet for the identifier; unlike getOrCreateStatistics
	 * it adds nothing.
	 */
	public PerformanceStatistic getStatistics(Object identifier) {
		if (statistics == null) {
			statistics = Maps.newHashMap();
		}
		return statistics.get(identifier);
	}

	public PerformanceStatistic getOrCreateStatistics(Object identifier) {
		if (statistics == null) {
			statistics = Maps.newHashMap();
		}
		PerformanceStatistic stats = statistics.get(identifier);
		if (stats == null) {
			stats = new PerformanceStatistic(session);
			statistics.put(identifier, stats);
		}
		return stats;
	}

	public void declareVars(QueryContext2 context, List<VariableDeclaration> declaredVarList) {
		// One CachedVariable per declaration, in list order and bound to the given context; the
		// list index is the address used by getDeclaredVar and by the usedVarAddresses flags.
		int numDeclaredVars = declaredVarList.size();
		declaredVars = new CachedVariable[numDeclaredVars];
		for (int i = 0; i < numDeclaredVars; ++i) {
			declaredVars[i] = new CachedVariable(declaredVarList.get(i), context);
		}
	}

	protected int getDeclaredVarsLength(){
		return declaredVars.length;
	}

    private LinkedHashMap<IndexPlanKey, IndexPlanStep> indexPlanCache = createPlanCache();

    private LinkedHashMap<IndexPlanKey, IndexPlanStep> createPlanCache() {
        // The third argument selects access order, so get and put move an entry to the end;
        // removeEldestEntry then drops the least recently used entry once the size exceeds 100, so
        // adding a 101st distinct key evicts the one untouched longest.
        return new LinkedHashMap<IndexPlanKey, IndexPlanStep>(5, 0.75f, true) {
            private static final int MAX_ENTRIES = 100;
            @Override
            protected boolean removeEldestEntry(Map.Entry<IndexPlanKey, IndexPlanStep> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
    }

    public void putIndexPlan(IndexPlanKey description, IndexPlanStep indexPlan) {
        indexPlanCache.put(description, indexPlan);
    }
    
	public IndexPlanStep getIndexPlan(IndexPlanKey description) {
        return indexPlanCache.get(description);
    }

    /**
     * containsKey does not change the access order, unlike getIndexPlan.
     */
    public boolean hasIndexPlan(IndexPlanKey description) {
        return indexPlanCache.containsKey(description);
    }

	public Iterable<Map.Entry<IndexPlanKey, IndexPlanStep>> getIndexPlans(final PathExpr2 expr) {
		// Returns a live filtered view, not a copy; entries are tested as it is iterated, and a
		// get or put on the access-ordered map during that iteration raises
		// ConcurrentModificationException.
		return Iterables.filter( indexPlanCache.entrySet(), new Predicate<Map.Entry<IndexPlanKey, IndexPlanStep>>() {
			@Override
			public boolean apply( Map.Entry<IndexPlanKey, IndexPlanStep> input ) {
				return input.getKey().isForPathExpr( expr );
			}
		});
	}


    public void setCreationDocument(DomDocument doc) {
        this.creationDocument = doc;
	}

    public void addChangedResult(ParallelExpr2 result) {
        changedResults.add(result);
    }

    public Set<ParallelExpr2> getChangedResults() {
        return changedResults;
    }

    public void clearChangedResults() {
        changedResults.clear();
    }

    /**
     * Iterators are held until clearIndexIterators; nothing in this class closes them.
     */
    public void addIndexIterator(ClosableIterator iterator) {
        indexIterators.add(iterator);
    }
    
    public Set<ClosableIterator> getIndexIterators() {
        return indexIterators;
    }
    
    public void clearIndexIterators() {
        indexIterators.clear();
    }

    public Map<Settings.Type, String> getOptions() {
        return options;
    }

	public FunctionCallCache getStateHolder() {
		return this.stateHolder;
	}
}
