/*
 * Compiles an XQuery expression once and runs it against a session or a node. The constructor
 * parses the text, takes the policy, resolver and parse configuration from the static settings,
 * and keeps one extension function per QName. Every execute and executeOn overload ends in the
 * protected executeOn, which runs the parsed query with no bound variables and with no parallel
 * executor, filter, boost or debug output. createQuery hands the same parsed query, policy and
 * resolver to a MinetraXQueryQuery, which holds those per-run settings. It gets its own copy of
 * the function map.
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
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.xquery.context.DeclaredVarDef;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.parser.FunctionSignature;
import com.minetra.xquery.parser.ModuleImportHelper;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.parser.XQueryMainParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

class MinetraPreparedQuery implements MinetraPreparedQueryIf {

	/**
	 * Parsed once and then shared by reference with every MinetraXQueryQuery built by createQuery,
	 * so it is never parsed again.
	 */
	protected final XQueryQuery query;

	protected XQueryResolverIf resolver;

	protected MinetraXQueryPolicyIf policy;

	/**
	 * Each instance owns its map, and the copy constructor clones it, so setFunction on a derived
	 * query leaves the map it was made from unchanged.
	 */
	protected final HashMap<QName, MinetraXQueryExtensionFunctionIf> functions;

	protected DOMConfiguration parseConfiguration;

	/**
	 * Filled by the running query and cleared at the start of every executeOn, so the stopwatches
	 * only cover the latest execution.
	 */
	protected HashMap<String, TimerExpr.StopWatch> timers = Maps.newHashMapWithExpectedSize(0);

	MinetraPreparedQuery(String expr, MinetraSessionIf session, XQueryCompiler.StaticXQuerySettings settings) {
		// The database root becomes the node that the module import helper is given while the
		// expression is parsed.
		this(expr, (DomNode) session.getDatabase().getRoot(), settings);
	}

	MinetraPreparedQuery(String expr, DomNode context, XQueryCompiler.StaticXQuerySettings settings) {
		// Parsing happens eagerly here, so syntax and import errors come out of the constructor
		// rather than at execution.
		query = XQueryMainParser.parse(expr, new ModuleImportHelper(context, settings, false), settings);
		policy = settings.getPolicy();
		resolver = settings.getResolver();
		parseConfiguration = settings.getParseConfiguration();
		functions = Maps.newHashMapWithExpectedSize(settings.getFunctions().size());
		// Several signatures can share one QName, for example the same name with different
		// arities. Only the first non-null entry met in the settings map's iteration order is
		// kept, and later entries with that QName are skipped.
		for (Map.Entry<FunctionSignature, MinetraXQueryExtensionFunctionIf> fun : settings.getFunctions().entrySet()) {
			if (fun.getValue() != null && !functions.containsKey(fun.getKey().getQName())) {
				functions.put(fun.getKey().getQName(), fun.getValue());
			}
		}
	}

	/**
	 * Used by MinetraXQueryQuery. The resolver is left for the caller to set, and
	 * parseConfiguration stays null until getParseConfiguration creates it.
	 */
	MinetraPreparedQuery(XQueryQuery query, HashMap<QName,MinetraXQueryExtensionFunctionIf> functions, MinetraXQueryPolicyIf policy) {
		this.query = query;
		this.policy = policy;
		this.functions = cloneFunctions(functions);
	}

	public MinetraXQueryQuery createQuery(MinetraSessionIf session) {
		// A null context node is passed, so the query sees the session but no given context node.
		return new MinetraXQueryQuery((Session) session, null, this);
	}

	public MinetraXQueryQuery createQuery(MinetraNodeIf context) {
		return new MinetraXQueryQuery((Session) context.getSession(), context, this);
	}

	public MinetraXQueryResultIf execute(MinetraSessionIf session) {
		return execute(session, false);
	}

	public MinetraXQueryResultIf execute(MinetraSessionIf session, boolean undefinedContextItem) {
		return execute(session, null, undefinedContextItem);
	}

	public MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf creationDoc) {
		return execute(session, creationDoc, false);
	}

	public MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf creationDoc,
			boolean undefinedContextItem) {
		// No context node is passed here, unlike executeOn(MinetraNodeIf), which uses the node and
		// its session.
		return executeOn((Session) session, null, (DomDocument) creationDoc, undefinedContextItem);
	}

	public MinetraXQueryResultIf executeOn(MinetraNodeIf node) {
		return executeOn(node, null);
	}

	public MinetraXQueryResultIf executeOn(MinetraNodeIf node, MinetraDocumentIf creationDoc) {
		DomNode domNode = (DomNode) node;
		return executeOn(domNode.getSession(), domNode, (DomDocument) creationDoc, false);
	}

	protected MinetraXQueryResultIf executeOn(Session session, DomNode node, DomDocument creationDoc,
			boolean undefinedContextItem) {
		// A prepared query binds no external variables; these can only be set on a
		// MinetraXQueryQuery from createQuery.
		Map<QName, List<?>> parameters = Collections.emptyMap();
		timers.clear();
		// Matched against the subclass call, the nulls and zeros stand for the parallel executor,
		// queue size, document filter and size hint, thesaurus, highlighter, both boosts, options
		// and debug stream. Only the timers, an empty debug-stream map and the resolver are
		// actually supplied.
		return query.execute(session, node, undefinedContextItem, parameters, functions, creationDoc, policy, null, 0,
				null, 0, null, null, null, null, timers, null, null, Collections.emptyMap(), resolver);
	}

	public List<QName> getExternalFunctionNames() {
		// Iterators.transform is lazy, and Lists.newArrayList drains it, so the names are read
		// once, at call time.
		return Lists.newArrayList(Iterators.transform(query.getAllExternalFunctions(), new Function<UserFunctionDef, QName>() {
			@Override
			public QName apply(UserFunctionDef from) {
				return from.getName();
			}
		}));
	}

	public List<QName> getExternalVariableNames() {
		ArrayList<QName> list = new ArrayList<QName>();
		// The list is built by a depth-first walk: this query's own variables come first, then
		// each imported module's, recursively. Names are not de-duplicated.
		getModuleExternalVariableNames(query, list);
		return list;
	}

	private void getModuleExternalVariableNames(XQueryQuery xquery, List<QName> variables) {
		getExternalVariableNames(xquery, variables);
		for (XQueryQuery module : xquery.getImportedModules()) {
			getModuleExternalVariableNames(module, variables);
		}

	}

	private void getExternalVariableNames(XQueryQuery xquery, List<QName> variables) {
		for (DeclaredVarDef varPair : xquery.getDeclaredVars()) {
			Variable variable = varPair.getVariable();
			if (variable.isExternal()) {
				variables.add(variable.getName());
			}
		}
	}

	@Override
	public synchronized void setSecurityPolicy(MinetraXQueryPolicyIf newPolicy) {
		// A null policy does not clear the check. It installs a new
		// DefaultMinetraXQueryPolicy(true) instead.
		policy = newPolicy == null ? new DefaultMinetraXQueryPolicy(true) : newPolicy;
	}
	
	@Override
	public void setResolver(XQueryResolverIf resolver) {
		this.resolver = resolver;
	}

	/**
	 * Creates a shallow copy of the functions map.
	 */
	@SuppressWarnings("unchecked")
	static HashMap<QName, MinetraXQueryExtensionFunctionIf> cloneFunctions(
			HashMap<QName, MinetraXQueryExtensionFunctionIf> functions) {
		// HashMap.clone copies only the map, so both maps share the same function objects, while
		// later put calls on either map stay separate.
		return (HashMap<QName, MinetraXQueryExtensionFunctionIf>) functions.clone();
	}
	
	@Override
	public Map<QName, String> getOptions() {
		// This is a read-only view of the query's options map, not a copy.
		return Collections.unmodifiableMap(query.getOptions());
	}
	
	@Override
	public Document getQueryPlan(DOMImplementation target) {
		// The document has no namespace, no root and no doctype, and query.getQueryPlan builds all
		// of its content.
		Document queryPlan = target.createDocument(null, null, null);
		query.getQueryPlan(queryPlan);
		return queryPlan;
	}

	@Override
	public boolean isUpdating() {
		return query.isModifying();
	}

	public DOMConfiguration getParseConfiguration() {
		// It is created lazily once and then cached, so later calls return the same configuration
		// object.
		if (parseConfiguration == null) {
			parseConfiguration = TypeConverter.createParserConfig();
		}
		return parseConfiguration;
	}
}
