/*
 * Extends a compiled query with per-execution state: external variable bindings, extension
 * functions, parallel executors, document filter, thesaurus, highlighter, score boosts, options
 * and debug or statistics streams. Callers set this state through the setters and then call
 * execute, which hands all of it to CompiledQuery.evaluate together with the session, context node
 * and creation document. The static create factories pick DebugQuery instead of this class when
 * the server's query monitor has any statistic enabled. An instance either compiles query text
 * against a DOM node or reuses the compiled query, policy and resolver of a parent PreparedXQuery.
 */
package com.minetra.xquery;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.AbstractMinetraXQueryExecutor;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.query.interfaces.MinetraXQueryExecutorIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.util.CachingIterable;
import com.minetra.util.Strings;
import com.minetra.xquery.parser.Settings;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * A prepared query bound to a session and an optional context node.
 */
public class ContextualXQuery extends PreparedXQuery implements MinetraXQueryQueryIf {

	/**
	 * Bound external variables keyed by qualified name; every value is stored as an Iterable, so
	 * single values, arrays and iterators reach evaluate in one form. The context item is kept
	 * here too, under the name "%.".
	 */
	private final Map<QName, Iterable<?>> variables = Maps.newHashMap();

	/**
	 * Parallel executors keyed by expression name; executeQuery may add a default entry under
	 * MINETRA_PATH_EXPR.
	 */
	private final Map<QName, MinetraXQueryExecutorIf> parallelExecutors = Maps.newHashMapWithExpectedSize(2);

	/**
	 * Option values keyed by setting type; setOption rejects names that Settings.typeOf cannot map
	 * to a type.
	 */
	private final Map<Settings.Type, String> options = Maps.newEnumMap(Settings.Type.class);

	private final Session session;

	private final DomNode contextNode;

	/**
	 * Used only to build the default path executor in executeQuery; while it is null no default
	 * executor is installed.
	 */
	private Executor executor;

	/**
	 * Queue bound handed to that default executor; setParallelExecution(Executor, int) accepts
	 * only values above 2.
	 */
	private int maxQueueSize = 100;

	private MinetraXQueryFilterIf documentFilter;

	private MinetraThesaurusHandlerIf thesaurusHandler;

	private MinetraXQueryExtensionFunctionIf highlighter;

	private MinetraScoreBoostFactorIf scoreBoostFactor;

	/**
	 * At most one of scoreBoostFactor and weightedFreshnessBoost may be set at execution time;
	 * executeQuery throws when both are non-null.
	 */
	private MinetraWeightedFreshnessBoostIf weightedFreshnessBoost;

	/**
	 * Passed to evaluate together with documentFilter; it stays 0 until setDocumentFilter is
	 * called.
	 */
	private int documentFilterSizeHint;

	/**
	 * Passed to evaluate as the creation document; null unless given to the deprecated constructor
	 * or set through setCreationDocument.
	 */
	private DomDocument creationDocument;

	/**
	 * A single debug writer for the whole query, next to the per-name debug and statistics writers
	 * below.
	 */
	private PrintWriter debugStream;

	private final Map<QName, PrintWriter> debugStreams = Maps.newHashMap();

	/**
	 * Filled only through the protected setStatisticsStream, not through the public query
	 * interface.
	 */
	private final Map<QName, PrintWriter> statisticsStreams = Maps.newHashMap();

	/**
	 * Constructor
	 *
	 * @param expr
	 *            the query expression
	 * @param contextNode
	 *            the context for the query
	 * @param p
	 *            any external parameters
	 * @param doc
	 *            the creation document
	 * @deprecated
	 */
	@Deprecated
	public ContextualXQuery(final String expr, final DomNode contextNode, final MinetraXQueryParam[] p, final DomDocument doc) {
		// Delegates with default static settings and then binds each parameter as a variable; a
		// null parameter array binds nothing.
		this(expr, contextNode, doc, new XQueryCompiler.StaticXQuerySettings());
		if (p != null) {
			for (final MinetraXQueryParam param : p) {
				setVariable(param.getUri(), param.getLocalName(), param.getSequence());
			}
		}
	}

	/**
	 * Compiles the query text against domNode with settings built from the policy. The class is
	 * chosen once, at creation, so enabling statistics later does not change an existing instance.
	 */
	public static ContextualXQuery create(final DomNode domNode, final String query, final MinetraXQueryPolicyIf policy) {
		// When the server query monitor has a statistic enabled, the recording subclass is built.
		boolean enabled = domNode.getSession().getServer().getQueryMonitor().isAnyStatisticEnabled();
		if (enabled) {
			return new DebugQuery(domNode, query, policy);
		} else {
			return new ContextualXQuery(domNode, query, policy);
		}
	}

	/**
	 * Same choice as the public factory, but the new query reuses the parent's compiled query
	 * instead of compiling; context is null for session-wide queries.
	 */
	static ContextualXQuery create(final Session session, final MinetraNodeIf context, final PreparedXQuery parent) {
		boolean enabled = session.getServer().getQueryMonitor().isAnyStatisticEnabled();
		if (enabled) {
			return new DebugQuery(session, context, parent);
		} else {
			return new ContextualXQuery(session, context, parent);
		}
	}

	protected ContextualXQuery(final DomNode domNode, final String query, final MinetraXQueryPolicyIf policy) {
		this(query, domNode, null, new XQueryCompiler.StaticXQuerySettings(policy));
	}

	/**
	 * The session is read from the context node, so contextNode must not be null on this path.
	 */
	private ContextualXQuery(final String expr, final DomNode contextNode, final DomDocument doc, final XQueryCompiler.StaticXQuerySettings settings) {
		super(expr, contextNode, settings);
		this.contextNode = contextNode;
		this.session = contextNode.getSession();
		this.resolver = settings.getResolver();
		this.parseConfiguration = settings.getParseConfiguration();
		this.creationDocument = doc;
	}

	/**
	 * Shares the parent's compiled query and policy, while the super constructor clones the
	 * function map, so setFunction here leaves the parent unchanged. The cast requires context to
	 * be a DomNode or null, and getParseConfiguration may create and cache a configuration on the
	 * parent.
	 */
	protected ContextualXQuery(final Session session, final MinetraNodeIf context, final PreparedXQuery parent) {
		super(parent.query, parent.functions, parent.securityPolicy);
		this.contextNode = (DomNode) context;
		this.session = session;
		this.resolver = parent.resolver;
		this.parseConfiguration = parent.getParseConfiguration();
	}

	@Override
	public MinetraXQueryResultIf execute() {
		return execute(false);
	}

    @Override
    public MinetraXQueryResultIf execute(final boolean undefinedContextItem) {
        return executeQuery(session, contextNode, creationDocument, undefinedContextItem);
    }

	/**
	 * Registering an executor under MINETRA_PATH_EXPR stops executeQuery from installing its
	 * default one.
	 */
	@Override
	public void setParallelExecutor(final MinetraXQueryExecutorIf executor, final QName name) {
		parallelExecutors.put(name, executor);
	}

	@Override
	public MinetraXQueryExecutorIf getParallelExecutor(final QName name) {
		return parallelExecutors.get(name);
	}

	@Override
	protected MinetraXQueryResultIf executeQuery(final Session aSession, final DomNode node, final DomDocument aCreationDoc, final boolean undefinedContextItem) {
		// A default path executor is installed on the first execution only when an Executor was
		// set and no executor is already registered under MINETRA_PATH_EXPR. An explicitly
		// registered one always takes precedence.
		if ((executor != null) && (parallelExecutors.get(MINETRA_PATH_EXPR) == null)) {
			// Reads executor and maxQueueSize from the outer instance on every call, so later
			// setParallelExecution calls are seen by this wrapper.
			final MinetraXQueryExecutorIf pathExecutor = new AbstractMinetraXQueryExecutor() {

				@Override
				public Executor getExecutor() {
					return ContextualXQuery.this.executor;
				}

				@Override
				public int getMaxQueueSize() {
					return ContextualXQuery.this.maxQueueSize;
				}
			};
			parallelExecutors.put(MINETRA_PATH_EXPR, pathExecutor);
		}
        // Stopwatches from a previous execution are discarded so getTimings does not mix runs.
        timings.clear();
        // This check runs after the default executor may have been registered, so a throwing call
        // still leaves that executor in the map.
        if ((scoreBoostFactor != null) && (weightedFreshnessBoost != null)) {
            throw new MinetraException(MinetraException.INVALID_BOOST_PARAMETERS, "only factor scheme or weighted freshness scheme could be applied, not both");
        }
        return query.evaluate(aSession, node, undefinedContextItem, variables, functions, aCreationDoc, securityPolicy, parallelExecutors, documentFilter,
                documentFilterSizeHint, thesaurusHandler, highlighter, scoreBoostFactor, weightedFreshnessBoost, timings, options, debugStream, debugStreams,
                statisticsStreams, resolver, parseConfiguration);
	}

	@Override
	public void setCreationDocument(final MinetraDocumentIf doc) {
		// The cast requires a DomDocument; null clears the creation document.
		this.creationDocument = (DomDocument) doc;
	}

	@Override
	public MinetraSessionIf getSession() {
		return session;
	}

	/**
	 * These single-name overloads pass a null uri; QName turns it into the empty namespace, which
	 * is also what isVariableSet(localname) looks up.
	 */
	@Override
	public void setVariable(final String localname, final boolean value) {
		setVariable(null, localname, value);
	}

	@Override
	public void setVariable(final String localname, final double value) {
		setVariable(null, localname, value);
	}

	@Override
	public void setVariable(final String localname, final float value) {
		setVariable(null, localname, value);
	}

	@Override
	public void setVariable(final String localname, final int value) {
		setVariable(null, localname, value);
	}

	@Override
	public void setVariable(final String localname, final Iterator<?> sequence) {
		setVariable(null, localname, sequence);
	}

	@Override
	public void setVariable(final String localname, final long value) {
		setVariable(null, localname, value);
	}

	@Override
	public void setVariable(final String localname, final Object value) {
		setVariable(null, localname, value);
	}

	@Override
	public void setVariable(final String localname, final Object[] sequence) {
		setVariable(null, localname, sequence);
	}

	@Override
	public void setVariable(final String uri, final String localname, final boolean value) {
		// Primitive overloads box the value and go through the Object overload, which stores it as
		// a one-element list.
		setVariable(uri, localname, Boolean.valueOf(value));
	}

	@Override
	public void setVariable(final String uri, final String localname, final double value) {
		setVariable(uri, localname, Double.valueOf(value));
	}

	@Override
	public void setVariable(final String uri, final String localname, final float value) {
		setVariable(uri, localname, Float.valueOf(value));
	}

	@Override
	public void setVariable(final String uri, final String localname, final int value) {
		setVariable(uri, localname, Integer.valueOf(value));
	}

	@Override
	public void setVariable(final String uri, final String localname, final Iterator<?> sequence) {
		// The iterator is wrapped in a CachingIterable so this binding is an Iterable like every
		// other one.
		variables.put(new QName(uri, localname), new CachingIterable<>(sequence));
	}

	@Override
	public void setVariable(final String uri, final String localname, final long value) {
		setVariable(uri, localname, Long.valueOf(value));
	}

	/**
	 * Dispatches on runtime type: arrays and iterators become multi-item sequences, and anything
	 * else, null included, becomes a one-element list. Binding a name again replaces its previous
	 * value.
	 */
	@Override
	public void setVariable(final String uri, final String localname, final Object value) {
		if (value instanceof Object[]) {
			setVariable(uri, localname, (Object[]) value);
		} else if (value instanceof Iterator) {
			setVariable(uri, localname, (Iterator<?>) value);
		} else {
			variables.put(new QName(uri, localname), Collections.singletonList(value));
		}
	}

	@Override
	public void setVariable(final String uri, final String localname, final Object[] sequence) {
		// Arrays.asList is backed by the caller's array, so later changes to its elements show
		// through this unmodifiable list.
		variables.put(new QName(uri, localname), Collections.unmodifiableList(Arrays.asList(sequence)));
	}

	@Override
	public void setContextItem(final Object value) {
		// Null stands for the empty sequence, which is rejected as context item with error
		// XPTY0004.
		if (value == null)
			throw new MinetraXQueryErrorException(null, "XPTY0004", "empty sequence not allowed as context item");
		// QName("%.") has the empty namespace, so the overloads below receive uri "" and build a
		// QName equal to this one.
		final QName name = new QName("%.");
		if (value instanceof Object[]) {
			setVariable(name.getNamespaceURI(), name.getLocalPart(), (Object[]) value);
		} else if (value instanceof Iterator) {
			setVariable(name.getNamespaceURI(), name.getLocalPart(), (Iterator<?>) value);
		} else {
			variables.put(name, Collections.singletonList(value));
		}
	}

	@Override
	public void setParallelExecution(final Executor executor) {
		this.executor = executor;
	}

	@Override
	public void setParallelExecution(final Executor executor, final int maxQS) {
		// Example: 3 is accepted, while 2 throws and leaves executor and maxQueueSize unchanged.
		if (maxQS <= 2) {
			throw new IllegalArgumentException("the queue size must be greater than 2");
		} else {
			this.executor = executor;
			this.maxQueueSize = maxQS;
		}
	}

	@Override
	public void setDocumentFilter(final MinetraXQueryFilterIf filter, final int sizeHint) {
		this.documentFilter = filter;
		this.documentFilterSizeHint = sizeHint;
	}

	@Override
	public void setThesaurusHandler(final MinetraThesaurusHandlerIf thesaurusHandler) {
		this.thesaurusHandler = thesaurusHandler;
	}

	@Override
	public void setHighlighter(final MinetraXQueryExtensionFunctionIf highlighter) {
		this.highlighter = highlighter;
	}

	@Override
	public void setLibraryScoreBoostFactor(final MinetraScoreBoostFactorIf bFactor) {
		this.scoreBoostFactor = bFactor;
	}

    @Override
    public void setLibraryWeightedFreshnessBoost(final MinetraWeightedFreshnessBoostIf freshnessBoost) {
        this.weightedFreshnessBoost = freshnessBoost;
    }

    @Override
    public Map<String, Long> getTimings() {
        // Builds a new map holding each stopwatch's time as read now; after executeQuery cleared
        // the timings it only covers the latest run.
        HashMap<String, Long> times = new HashMap<>(timings.size());
        for (Map.Entry<String, TimerExpr.StopWatch> entry : timings.entrySet()) {
            times.put(entry.getKey(), entry.getValue().getTime());
        }
        return times;
	}

	@Override
	public boolean isVariableSet(final String localname) {
		// Only the empty namespace is checked; a variable bound with a non-empty uri is not found
		// here.
		return variables.containsKey(new QName(null, localname));
	}

	@Override
	public boolean isVariableSet(final String uri, final String localname) {
		return variables.containsKey(new QName(uri, localname));
	}

	@Override
    public void setOption(final QName name, final String value) {
        // A repeated name, or another name mapping to the same setting type, overwrites the
        // earlier value.
        final Settings.Type sType = Settings.typeOf(name);
        if (sType == null) {
            throw new IllegalArgumentException("unknown setting " + name);
        } else {
            options.put(sType, value);
        }
    }

	@Override
	public void setDebugStream(final PrintStream debug) {
		// Wraps the stream in a UTF-8 writer that flushes on println, printf and format.
		this.setDebugStream(new PrintWriter(new OutputStreamWriter(debug, Strings.UTF8), true));
	}

	@Override
	public void setDebugStream(final PrintWriter debug) {
		this.debugStream = debug;
	}

	@Override
	public void setDebugStream(final QName name, final PrintWriter debug) {
		this.debugStreams.put(name, debug);
	}

	protected void setStatisticsStream(final QName name, final PrintWriter statistics) {
		this.statisticsStreams.put(name, statistics);
	}

	@Override
	public void setFunction(final String localname, final MinetraXQueryExtensionFunctionIf function) {
		// Binds in the XQuery local-functions namespace; QName equality ignores the "local"
		// prefix, so isFunctionSet(localname) finds this entry.
		functions.put(new QName("http://www.w3.org/2005/xquery-local-functions", localname, "local"), function);
	}

	@Override
	public void setFunction(final String uri, final String localname, final MinetraXQueryExtensionFunctionIf function) {
		functions.put(new QName(uri, localname), function);
	}

	@Override
	public boolean isFunctionSet(final String localname) {
		return functions.containsKey(new QName("http://www.w3.org/2005/xquery-local-functions", localname));
	}

	@Override
	public boolean isFunctionSet(final String uri, final String localname) {
		return functions.containsKey(new QName(uri, localname));
	}

	@Override
	public MinetraDocumentIf getQueryPlan() {
		// Serializes the compiled query without any execution context into a new temporary
		// document of this session.
		final DomDocument queryPlan = session.createTemporaryDocument();
		query.serializeTo(queryPlan);
		return queryPlan;
	}
}
