/*
 * Wraps a compiled query with its static configuration: security policy, resolver, DOM parse
 * configuration and extension functions keyed by qualified name. It can run directly, with no
 * external variables and no optional features, or create a ContextualXQuery that reuses the
 * compiled query and gets a clone of the function map. Every execute and executeOn overload ends
 * in executeQuery, which clears the timings map before evaluating. It also reports external
 * function and variable names, options, the query plan and whether the query modifies data.
 */
package com.minetra.xquery;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.xquery.context.VariableDeclaration;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.parser.FunctionSignature;
import com.minetra.xquery.parser.ModuleImporter;
import com.minetra.xquery.parser.QueryCompiler;
import com.minetra.xquery.parser.Variable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * A prepared query, the reuse of the parsing step ensures faster query execution.
 */
class PreparedXQuery implements MinetraPreparedQueryIf {

	/**
	 * Compiled once and reused by every contextual query created from this instance.
	 */
	protected final CompiledQuery query;

	protected XQueryResolverIf resolver;

	protected MinetraXQueryPolicyIf securityPolicy;

	protected DOMConfiguration parseConfiguration;

	protected final HashMap<QName, MinetraXQueryExtensionFunctionIf> functions;

    /**
     * Cleared at the start of each executeQuery and read back by ContextualXQuery.getTimings.
     */
    protected HashMap<String, TimerExpr.StopWatch> timings = Maps.newHashMapWithExpectedSize(0);

	PreparedXQuery(final String expr, final MinetraSessionIf session, final XQueryCompiler.StaticXQuerySettings settings) {
		// Compiles against the root node of the session's database.
		this(expr, (DomNode) session.getDatabase().getRoot(), settings);
	}

	PreparedXQuery(final String expr, final DomNode context, final XQueryCompiler.StaticXQuerySettings settings) {
        query = QueryCompiler.compile(expr, new ModuleImporter(context, settings, false), settings);
		securityPolicy = settings.getPolicy();
		resolver = settings.getResolver();
		parseConfiguration = settings.getParseConfiguration();
		// When several signatures map to one QName, the first non-null function in the settings
		// map's iteration order wins; null entries are skipped.
		functions = Maps.newHashMapWithExpectedSize(settings.getFunctions().size());
		for (Map.Entry<FunctionSignature, MinetraXQueryExtensionFunctionIf> entry : settings.getFunctions().entrySet()) {
		    if ((entry.getValue() != null) && !functions.containsKey(entry.getKey().getQName())) {
		        functions.put(entry.getKey().getQName(), entry.getValue());
		    }
		}
	}

	/**
	 * Resolver and parse configuration stay null here; ContextualXQuery sets them right after this
	 * call.
	 */
	PreparedXQuery(final CompiledQuery query, final HashMap<QName, MinetraXQueryExtensionFunctionIf> functions,
			final MinetraXQueryPolicyIf policy) {
		this.query = query;
		this.securityPolicy = policy;
		this.functions = copyFunctions(functions);
	}

	public ContextualXQuery newSessionQuery(final MinetraSessionIf session) {
		// The new query has no context node, so its executions pass null as node.
		return ContextualXQuery.create((Session) session, null, this);
	}

	public ContextualXQuery newNodeQuery(final MinetraNodeIf context) {
		return ContextualXQuery.create((Session) context.getSession(), context, this);
	}

	@Override
	public MinetraXQueryResultIf execute(final MinetraSessionIf session) {
		return execute(session, false);
	}

	@Override
	public MinetraXQueryResultIf execute(final MinetraSessionIf session, final boolean undefinedContextItem) {
		return execute(session, null, undefinedContextItem);
	}

	@Override
	public MinetraXQueryResultIf execute(final MinetraSessionIf session, final MinetraDocumentIf creationDoc) {
		return execute(session, creationDoc, false);
	}

	@Override
	public MinetraXQueryResultIf execute(final MinetraSessionIf session, final MinetraDocumentIf creationDoc, final boolean undefinedContextItem) {
		// Session-level execution: no context node is passed, and the casts require the
		// implementation classes.
		return executeQuery((Session) session, null, (DomDocument) creationDoc, undefinedContextItem);
	}

	@Override
	public MinetraXQueryResultIf executeOn(final MinetraNodeIf node) {
		return executeOn(node, null);
	}

	@Override
	public MinetraXQueryResultIf executeOn(final MinetraNodeIf node, final MinetraDocumentIf creationDoc) {
		// The session is taken from the node, so node must be a non-null DomNode.
		final DomNode domNode = (DomNode) node;
		return executeQuery(domNode.getSession(), domNode, (DomDocument) creationDoc, false);
	}

	protected MinetraXQueryResultIf executeQuery(final Session session, final DomNode node, final DomDocument creationDoc, final boolean undefinedContextItem) {
		final Map<QName, Iterable<?>> parameters = Collections.emptyMap();
		timings.clear();
		// Runs without external variables, parallel executors, document filter (size hint 0),
		// thesaurus, highlighter, score boosts, options or debug and statistics streams.
		return query.evaluate(session, node, undefinedContextItem, parameters, functions, creationDoc, securityPolicy, null, null, 0, null, null, null, null, timings,
				null, null, Collections.<QName, PrintWriter> emptyMap(), Collections.<QName, PrintWriter> emptyMap(), resolver, parseConfiguration);
	}

	@Override
	public List<QName> getExternalFunctionNames() {
		return Lists.newArrayList(Iterators.transform(query.getExternalFunctions(), new Function<XQueryFunctionDefinition, QName>() {

			@Override
			public QName apply(final XQueryFunctionDefinition from) {
				return from.getName();
			}
		}));
	}

	@Override
	public List<QName> getExternalVariableNames() {
		final ArrayList<QName> variables = new ArrayList<QName>();
		collectVariables(query, variables);
		return variables;
	}

	/**
	 * Depth-first: a module's own external variables come before those of its imports, and no
	 * duplicate names are removed.
	 */
	private void collectVariables(final CompiledQuery xquery, final List<QName> variables) {
		collectExternalVariables(xquery, variables);
		for (final CompiledQuery module : xquery.getImportedModules()) {
			collectVariables(module, variables);
		}

	}

	private void collectExternalVariables(final CompiledQuery xquery, final List<QName> variables) {
		for (final VariableDeclaration varPair : xquery.getDeclaredVariables()) {
			final Variable variable = varPair.getVariable();
			if (variable.isExternal()) {
				variables.add(variable.getName());
			}
		}
	}

	@Override
	public synchronized void setSecurityPolicy(final MinetraXQueryPolicyIf newPolicy) {
		// Null installs DefaultMinetraXQueryPolicy(true) instead of storing null.
		this.securityPolicy = (newPolicy == null ? new DefaultMinetraXQueryPolicy(true) : newPolicy);
	}

	@Override
	public void setResolver(final XQueryResolverIf resolver) {
		this.resolver = resolver;
	}

	@Override
	public DOMConfiguration getParseConfiguration() {
		// Creates the parser configuration on first request and caches it for later calls.
		if (parseConfiguration != null) {
			return parseConfiguration;
		} else {
			parseConfiguration = TypeConverter.createParserConfig();
			return parseConfiguration;
		}
	}

	@SuppressWarnings("unchecked")
	static HashMap<QName, MinetraXQueryExtensionFunctionIf> copyFunctions(final HashMap<QName, MinetraXQueryExtensionFunctionIf> functions) {
		// Shallow clone: function objects are shared, but adding or removing entries on the copy
		// leaves the source map unchanged.
		return (HashMap<QName, MinetraXQueryExtensionFunctionIf>) functions.clone();
	}

	@Override
	public Map<QName, String> getOptions() {
		// Read-only view over the compiled query's options.
		return Collections.unmodifiableMap(query.getOptions());
	}

	@Override
	public Document getQueryPlan(final DOMImplementation target) {
		// Starts from an empty document with no root element, into which the plan is serialized.
		final Document queryPlan = target.createDocument(null, null, null);
		query.serializeTo(queryPlan);
		return queryPlan;
	}

	@Override
	public boolean isUpdating() {
		return query.isModifying();
	}

	@Override
	public MinetraXQueryQueryIf createQuery(final MinetraNodeIf contextNode) {
		return newNodeQuery(contextNode);
	}

	@Override
	public MinetraXQueryQueryIf createQuery(final MinetraSessionIf session) {
		return newSessionQuery(session);
	}

}
