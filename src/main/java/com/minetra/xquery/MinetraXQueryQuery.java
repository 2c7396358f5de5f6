/*
 * Holds everything one caller sets up for a compiled XQuery and then runs it: variables, the
 * context item, options, parallel executors, a document filter, thesaurus, highlighter, score
 * boost and debug streams. An instance is built either by compiling an expression against a
 * context node, or from a MinetraPreparedQuery, sharing its parsed query and policy and cloning
 * its function map. Callers set up state first and then call execute, whose executeOn passes every
 * field to the parsed query in one call. That state stays in place across executions, while the
 * timers are reset on each run.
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
import com.minetra.xquery.parser.Settings;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * Implements the MinetraXQueryQueryIf interface.
 */
public class MinetraXQueryQuery extends MinetraPreparedQuery implements MinetraXQueryQueryIf {

	/**
	 * Each value is stored as an unmodifiable list. A scalar becomes a one-element list, while an
	 * array or an iterator becomes a list of its elements. Setting the same QName again replaces
	 * the earlier value.
	 */
	private final Map<QName, List<?>> params = Maps.newHashMap();

	/**
	 * Keys are the setting types from Settings.typeOf, so setOption refuses a name that maps to no
	 * known type.
	 */
	private final Map<Settings.Type,String> options = Maps.newEnumMap(Settings.Type.class);

	private final Session session;

	private final DomNode context;

	private Executor parallelExecutor;

	/**
	 * Used until setParallelExecution(executor, maxQS) is called. Calling the one-argument
	 * overload keeps the value already stored.
	 */
	private int maxQueueSize = 100;

	private MinetraXQueryFilterIf documentFilter;

	private MinetraThesaurusHandlerIf thesaurusHandler;

	private MinetraXQueryExtensionFunctionIf highlighter;

	private MinetraScoreBoostFactorIf boostFactor;

	private MinetraWeightedFreshnessBoostIf weightedFreshnessBoost;

	/**
	 * This is only handed to the query together with documentFilter. It is not checked here.
	 */
	private int documentFilterSizeHint;

	private DomDocument creationDoc;

	private PrintWriter debugStream;

	/**
	 * Writers keyed by QName, kept next to the single debugStream and passed to the query together
	 * with it.
	 */
	private final Map<QName, PrintWriter> debugStreamsByOption = Maps.newHashMap();

	@Deprecated
	public MinetraXQueryQuery(String expr, DomNode contextNode, MinetraXQueryParam[] p, DomDocument doc) {
		// Compiles with default static settings, and only then binds each parameter, because the
		// variable map exists only after construction.
		this(expr, contextNode, doc, new XQueryCompiler.StaticXQuerySettings());
		if (p != null) {
			for (MinetraXQueryParam param : p) {
				this.setVariable(param.getUri(), param.getLocalName(), param.getSequence());
			}
		}
	}

	/**
	 * Creates a new compiled XQuery expression.
	 * @param domNode Context node
	 * @param query XQuery expression
	 * @param policy Security policy
	 */
	public MinetraXQueryQuery(DomNode domNode, String query, MinetraXQueryPolicyIf policy) {
		// No creation document is set; setCreationDocument can supply one later.
		this(query, domNode, null, new XQueryCompiler.StaticXQuerySettings(policy));
	}

	private MinetraXQueryQuery(String expr, DomNode contextNode, DomDocument doc, XQueryCompiler.StaticXQuerySettings settings) {
		super(expr, contextNode, settings);
		this.context = contextNode;
		// The session comes from the context node, so this path needs a non-null context node.
		this.session = contextNode.getSession();
		this.resolver = settings.getResolver();
		this.creationDoc = doc;
	}

	MinetraXQueryQuery(Session session, MinetraNodeIf context, MinetraPreparedQuery parent) {
		// The parsed query and the policy are shared with the parent, while the function map is
		// cloned, so setFunction on this instance does not reach the parent. The creation document
		// stays null until it is set.
		super(parent.query, parent.functions, parent.policy);
		// This is null when the query was created from a session rather than a node.
		this.context = (DomNode) context;
		this.session = session;
		this.resolver = parent.resolver;
	}

	// ---- Methods implementing MinetraXQueryQueryIf
	// ------------------------------------

	@Override
	public MinetraXQueryResultIf execute() {
		return this.execute(false);
	}

	@Override
	public MinetraXQueryResultIf execute(boolean undefinedContextItem) {
		// Runs with the session, context node and creation document stored on this instance, not
		// with any passed in.
		return executeOn(session, context, creationDoc, undefinedContextItem);
	}

	@Override
	protected MinetraXQueryResultIf executeOn(Session aSession, DomNode node, DomDocument aCreationDoc,
			boolean undefinedContextItem) {
		timers.clear();
		// Setting both boosts fails with code 9900 before any evaluation starts. Setting one of
		// them back to null lets the query run again.
		if (boostFactor != null && weightedFreshnessBoost != null) {
			throw new MinetraException(9900, "only factor scheme or weighted freshness scheme could be applied, not both");
		}
		return query
				.execute(aSession, node, undefinedContextItem, params, functions, aCreationDoc, policy,
						parallelExecutor,
						maxQueueSize, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter,
						boostFactor, weightedFreshnessBoost, timers, options, debugStream, debugStreamsByOption, resolver);
	}

	@Override
	public void setCreationDocument(MinetraDocumentIf doc) {
		creationDoc = (DomDocument) doc;
	}

	@Override
	public MinetraSessionIf getSession() {
		return session;
	}

	@Override
	public void setVariable(String localname, boolean value) {
		this.setVariable(null, localname, value);
	}

	@Override
	public void setVariable(String localname, double value) {
		this.setVariable(null, localname, value);
	}

	@Override
	public void setVariable(String localname, float value) {
		this.setVariable(null, localname, value);
	}

	@Override
	public void setVariable(String localname, int value) {
		this.setVariable(null, localname, value);
	}

	@Override
	public void setVariable(String localname, Iterator<?> sequence) {
		this.setVariable(null, localname, sequence);
	}

	@Override
	public void setVariable(String localname, long value) {
		this.setVariable(null, localname, value);
	}

	@Override
	public void setVariable(String localname, Object value) {
		this.setVariable(null, localname, value);
	}

	@Override
	public void setVariable(String localname, Object[] sequence) {
		this.setVariable(null, localname, sequence);
	}

	@Override
	public void setVariable(String uri, String localname, boolean value) {
		this.setVariable(uri, localname, Boolean.valueOf(value));
	}

	@Override
	public void setVariable(String uri, String localname, double value) {
		this.setVariable(uri, localname, Double.valueOf(value));
	}

	@Override
	public void setVariable(String uri, String localname, float value) {
		this.setVariable(uri, localname, Float.valueOf(value));
	}

	@Override
	public void setVariable(String uri, String localname, int value) {
		this.setVariable(uri, localname, Integer.valueOf(value));
	}

	@Override
	public void setVariable(String uri, String localname, Iterator<?> sequence) {
		List<Object> list = new ArrayList<Object>();
		// The iterator is drained at bind time, so it ends up exhausted, and an iterator that
		// never ends keeps this call from returning. For example, an iterator over 1, 2, 3 binds
		// the list [1, 2, 3].
		while (sequence.hasNext()) {
			list.add(sequence.next());
		}
		params.put(new QName(uri, localname), Collections.unmodifiableList(list));
	}

	@Override
	public void setVariable(String uri, String localname, long value) {
		this.setVariable(uri, localname, Long.valueOf(value));
	}

	@Override
	public void setVariable(String uri, String localname, Object value) {
		// The runtime type picks the branch, because a caller holding only an Object reaches this
		// overload. For example, setVariable(uri, "x", (Object) new Object[]{1, 2}) binds two
		// items, not one array. A primitive array such as int[] is not an Object[], so it binds as
		// a single item.
		if (value instanceof Object[]) {
			this.setVariable(uri, localname, (Object[]) value);
		} else if (value instanceof Iterator<?>) {
			this.setVariable(uri, localname, (Iterator<?>) value);
		} else {
			// A null value gives a one-item list holding null.
			params.put(new QName(uri, localname), Collections.singletonList(value));
		}
	}

	@Override
	public void setVariable(String uri, String localname, Object[] sequence) {
		// Arrays.asList wraps the array without copying it, so later changes to the caller's array
		// elements show up in the bound value.
		this.params.put(new QName(uri, localname), Collections.unmodifiableList(Arrays.asList(sequence)));
	}

	@Override
	public void setParallelExecution(Executor executor) {
		this.parallelExecutor = executor;
	}

	@Override
	public void setParallelExecution(Executor executor, int maxQS) {
		// For example, a queue size of 3 is accepted and 2 is rejected, and the executor is stored
		// only after the size passes the check.
		if (maxQS <= 2) {
			throw new IllegalArgumentException("the queue size must be greater than 2");
		}
		this.parallelExecutor = executor;
		this.maxQueueSize = maxQS;
	}

	/**
	 * Executors registered by name (block id); registering a name again replaces the earlier one.
	 */
	private final Map<QName, MinetraXQueryExecutorIf> parallelExecutors = Maps.newHashMapWithExpectedSize(2);

	@Override
	public void setParallelExecutor(MinetraXQueryExecutorIf executor, QName blockId) {
		parallelExecutors.put(blockId, executor);
	}

	@Override
	public MinetraXQueryExecutorIf getParallelExecutor(QName blockId) {
		return parallelExecutors.get(blockId);
	}

	@Override
	public void setContextItem(Object value) {
		// Null is rejected as the empty sequence. An empty array or an empty iterator still passes
		// this check.
		if (value == null)
			throw new MinetraXQueryErrorException(null, "XPTY0004", "empty sequence not allowed as context item");
		// The context item is bound as an ordinary variable under the reserved name "%.", with no
		// namespace.
		QName name = new QName("%.");
		// The same type dispatch as setVariable(Object) applies, so an array or an iterator binds
		// several items.
		if (value instanceof Object[]) {
			setVariable(name.getNamespaceURI(), name.getLocalPart(), (Object[]) value);
		} else if (value instanceof Iterator) {
			setVariable(name.getNamespaceURI(), name.getLocalPart(), (Iterator<?>) value);
		} else {
			params.put(name, Collections.singletonList(value));
		}
	}

	@Override
	public void setDocumentFilter(MinetraXQueryFilterIf filter, int sizeHint) {
		this.documentFilter = filter;
		this.documentFilterSizeHint = sizeHint;
	}

	@Override
	public void setThesaurusHandler(MinetraThesaurusHandlerIf thesaurusHandler) {
		this.thesaurusHandler = thesaurusHandler;
	}

	@Override
	public void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter) {
		this.highlighter = highlighter;
	}

	@Override
	public void setLibraryScoreBoostFactor(MinetraScoreBoostFactorIf bFactor) {
		this.boostFactor = bFactor;
	}

	@Override
	public void setLibraryWeightedFreshnessBoost(MinetraWeightedFreshnessBoostIf freshnessBoost) {
	    this.weightedFreshnessBoost = freshnessBoost;
	}

	@Override
	public Map<String, Long> getTimings() {
		// The result is a snapshot taken at call time, holding whatever each stopwatch's getTime
		// returns for the latest execution.
		HashMap<String, Long> times = new HashMap<String, Long>(timers.size());
		for (Map.Entry<String, TimerExpr.StopWatch> entry : timers.entrySet()) {
			times.put(entry.getKey(), entry.getValue().getTime());
		}
		return times;
	}

	@Override
	public boolean isVariableSet(String localname) {
		// QName turns a null namespace URI into no namespace, so this matches variables bound
		// through the overloads that take only a local name.
		return params.containsKey(new QName(null, localname));
	}

	@Override
	public boolean isVariableSet(String uri, String localname) {
		return params.containsKey(new QName(uri, localname));
	}

	@Override
	public void setOption(QName name, String value) {
		Settings.Type sType = Settings.typeOf(name);
		// Settings.typeOf returns null for a name it does not know, and that is reported as an
		// unknown setting.
		if (sType == null) {
			throw new IllegalArgumentException("unknown setting " + name);
		}
		options.put(sType, value);
	}

	@Override
	public void setDebugStream(PrintStream debug) {
		// Autoflush is on, so each println reaches the stream at once. The writer uses the
		// platform default charset.
		setDebugStream(new PrintWriter(new OutputStreamWriter(debug), true));
	}

	@Override
	public void setDebugStream(PrintWriter debug) {
		this.debugStream = debug;
	}

	@Override
	public void setDebugStream(QName name, PrintWriter debug) {
		debugStreamsByOption.put(name, debug);

	}

	@Override
	public void setFunction(String localname, MinetraXQueryExtensionFunctionIf function) {
		// Unprefixed function names go into the XQuery local-functions namespace with the prefix
		// "local".
		functions.put(new QName("http://www.w3.org/2005/xquery-local-functions", localname, "local"), function);
	}

	@Override
	public void setFunction(String uri, String localname, MinetraXQueryExtensionFunctionIf function) {
		functions.put(new QName(uri, localname), function);
	}

	@Override
	public boolean isFunctionSet(String localname) {
		// QName.equals compares only the namespace URI and the local part, so leaving out the
		// prefix here still matches entries added by setFunction(localname).
		return functions.containsKey(new QName("http://www.w3.org/2005/xquery-local-functions", localname));
	}

	@Override
	public boolean isFunctionSet(String uri, String localname) {
		return functions.containsKey(new QName(uri, localname));
	}

	@Override
	public MinetraDocumentIf getQueryPlan() {
		// The plan is written into a temporary document from this query's session, and it reflects
		// the parsed query without runtime context.
		DomDocument queryPlan = session.createTemporaryDocument();
		query.getQueryPlan(queryPlan);
		return queryPlan;
	}

}
