/*
 * Holds a compiled XQuery: its root expression, the number of variables, declared variables, user
 * functions, imported modules keyed by string, and settings. execute builds a fresh evaluation
 * context on each call, with one sub-context for each imported module, built recursively, and then
 * evaluates the root expression. A non-modifying query hands back its result directly. A modifying
 * query first reads every item into a list, applies the collected modifications, and then returns
 * the buffered items. The class also gathers external functions across imported modules and
 * exports a query plan through the expression tree visitor.
 */
package com.minetra.xquery;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.xquery.context.DeclaredVarDef;
import com.minetra.xquery.context.StaticContext;
import com.minetra.xquery.context.UserFunctionDef;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.updates.ModificationTracker;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * XQueryQuery is the compiled tree of expressions that make up a complete XQuery.
 */
public final class XQueryQuery implements ExpressionTreeVisitable {
	private final XQueryExpr expr;
	private final int numVars;
	private final List<DeclaredVarDef> declaredVars;
	private final List<UserFunctionDef> functionList;
	private final Map<String, XQueryQuery> importedModules;
	private final String moduleNamespace;
	/**
	 * Copied from the static settings in the constructor and passed on when modifications are
	 * applied.
	 */
	private final MinetraXQueryCompilerIf.RevalidationMode revalidate;
	private final boolean modifying;
	private final Settings settings;
	private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
	private final String queryText;
	private final XQueryCompiler.StaticXQuerySettings staticSettings;

	public XQueryQuery(String moduleNamespace, XQueryExpr expr, int numVars, List<DeclaredVarDef> declaredVars,
					   List<UserFunctionDef> functionList, Map<String, XQueryQuery> importedModules, XQueryCompiler.StaticXQuerySettings staticSettings,
					   Settings settings, boolean modifying, String queryText) {
		this.moduleNamespace = moduleNamespace;
		this.expr = expr;
		this.numVars = numVars;
		this.declaredVars = declaredVars;
		this.functionList = functionList;
		this.importedModules = importedModules;
		this.staticSettings = staticSettings;
		this.settings =settings;
		this.modifying = modifying;
		// The static settings must be non-null here, since both derived fields are read from them.
		this.revalidate = staticSettings.getRevalidationMode();
		this.xmlVersion = staticSettings.getXmlVersion();
		this.queryText = queryText;
	}

	/** Executes the query; for updating queries the pending modifications are applied before the result is returned */
	MinetraXQueryResultIf execute(Session session, DomNode context, boolean undefinedContextItem,
				Map<QName, List<?>> params, Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, DomDocument creationDoc, MinetraXQueryPolicyIf securityPolicy,
				Executor parallelExecutor, int maxQueueSize, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint, MinetraThesaurusHandlerIf thesaurusHandler,
				MinetraXQueryExtensionFunctionIf highlighter, MinetraScoreBoostFactorIf boostFactor, MinetraWeightedFreshnessBoostIf weightedFreshnessBoost,
				Map<String, TimerExpr.StopWatch> timers, Map<Settings.Type, String> options, final PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver) {
		// With no debug stream given, output goes to standard output through an auto-flushing
		// writer.
		PrintWriter debug = debugStream == null ? new PrintWriter(new OutputStreamWriter(System.out), true) : debugStream;
		// The settings flush their debug output to the chosen writer before the context is built.
		settings.flushDebugOutput(debug);
		XQueryContext privateContext = createContext(session, context, undefinedContextItem, params, externalFunctions, creationDoc, securityPolicy, parallelExecutor,
                                                     maxQueueSize, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter, boostFactor,
                                                     weightedFreshnessBoost, timers, options, debug, debugStreamsByOption, resolver);

        // The root expression is always evaluated with ordered set to true.
        final XQueryResult result = this.expr.createResult(privateContext, true);
    	if (!this.modifying) {
    		// The result object is passed on without reading any of its items.
    		return MinetraXQueryResult.create(this, privateContext, result);
    	} else {
			// Every item is read before applyModifications is called, so the whole expression has
			// been evaluated before the collected modifications are applied. The items are then
			// returned from the buffered list.
			ArrayList<XQueryValueIf> values = new ArrayList<XQueryValueIf>();
			XQueryValueIf val = null;
			while ((val = result.getNext()) != null) {
				values.add(val);
			}
			// The modifications are the ones collected on this call's private context, applied
			// with the query's revalidation mode.
			ModificationTracker.applyModifications(null, privateContext.getModifications(), this.revalidate, null);
    		return MinetraXQueryResult.create(this, privateContext, values.iterator());
    	}
	}

	private XQueryContext createContext(Session session, DomNode context, boolean undefinedContextItem, Map<QName, List<?>> params, Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions,
						DomDocument creationDoc, MinetraXQueryPolicyIf securityPolicy, Executor parallelExecutor, int maxQueueSize, MinetraXQueryFilterIf documentFilter,
						int documentFilterSizeHint, MinetraThesaurusHandlerIf thesaurusHandler, MinetraXQueryExtensionFunctionIf highlighter, MinetraScoreBoostFactorIf boostFactor,
						MinetraWeightedFreshnessBoostIf weightedFreshnessBoost, Map<String, TimerExpr.StopWatch> timers, Map<Settings.Type, String> options, PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver) {
		// A new static context is built for each call, combining the per-call arguments with the
		// compiled functions, static settings, XML version and query text.
		StaticContext staticContext = new StaticContext(session, context, undefinedContextItem, params, creationDoc, functionList, externalFunctions, this.staticSettings, securityPolicy,
                                                        this.xmlVersion, parallelExecutor, maxQueueSize, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter,
                                                        boostFactor, weightedFreshnessBoost, queryText, timers, options, debugStream, debugStreamsByOption, resolver);
		// numVars is the variable count fixed when the query was compiled.
		XQueryContext privateContext = new XQueryContext(staticContext, this.numVars);
		// Declared variables can only be initialized after the private context exists, because
		// initialization receives it.
		staticContext.initializeDeclaredVariables(privateContext, this.declaredVars);
		// A null module map simply means no sub-contexts are added.
		if (this.importedModules != null) {
			for (Map.Entry<String, XQueryQuery> entry : this.importedModules.entrySet()) {
				// Each imported module's context is built recursively with the same arguments and
				// registered under its map key. Example: the main query imports A and A imports B,
				// so the main context gets sub-context A, which gets sub-context B.
				privateContext.addSubContext(entry.getKey(),
						entry.getValue().createContext(session, context, undefinedContextItem, params, externalFunctions, creationDoc, securityPolicy, parallelExecutor, maxQueueSize, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter, boostFactor, weightedFreshnessBoost, timers, options, debugStream, debugStreamsByOption, resolver));
			}
		}
		return privateContext;
	}

	public List<DeclaredVarDef> getDeclaredVars() {
		return declaredVars;
	}

	public List<UserFunctionDef> getFunctionList() {
		return functionList;
	}

	public Collection<XQueryQuery> getImportedModules() {
		// A null map yields an empty list, so callers can iterate without a null check.
		return importedModules == null ? Collections.<XQueryQuery>emptyList() : importedModules.values();
	}

	/**
	 * The returned iterator yields this query's external functions first, then those of each
	 * imported module in the map's iteration order, recursing into their imports. No duplicates
	 * are removed.
	 */
	public Iterator<UserFunctionDef> getAllExternalFunctions() {
		Predicate<UserFunctionDef> isExternal = new Predicate<UserFunctionDef>() {
        	@Override
        	public boolean apply(UserFunctionDef input) {
    			return input.isExternal();
    		}
    	};
    	// The Guava filter is lazy, so isExternal is tested only as the caller advances the
    	// iterator.
    	Iterator<UserFunctionDef> res = Iterators.filter(functionList.iterator(), isExternal);
    	for (XQueryQuery imported : getImportedModules()) {
    		res = Iterators.concat(res, imported.getAllExternalFunctions());
    	}
    	return res;
	}

	public String getModuleNamespace() {
		return moduleNamespace;
	}

	public boolean isModifying() {
		return modifying;
	}

	public Map<QName, String> getOptions() {
		return settings.getOptionValues();
	}

	public void setOption(QName name, String value) {
		// Changes the settings held by this compiled query, which later getOptions calls read.
		settings.setOption(name, value);
	}

	public String getQueryText() {
		return queryText;
	}

	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		// Only the module namespace is emitted as an attribute of the query node.
		visitor.addAttribute("moduleNamespace", moduleNamespace);
	}

	@Override
	public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
		// Only the root expression is visited; user functions and imported modules are not
		// traversed from here.
		visitor.accept(expr);
	}

	@Override
	public String getElementName() {
		return "XQueryQuery";
	}

	/**
	 * Inserts the query plan for this compiled query to the target document.
	 *
	 * @param target the document that receives the query plan
	 */
	public void getQueryPlan(Document target) {
		// There is no context available here, so pass null
		ExpressionTreeVisitor visitor = new ExpressionTreeVisitor(null, target, queryText);
		visitor.accept(this);
	}

	public void getQueryPlan(XQueryContext context, Document target) {
		// Same as the context-free variant, but the visitor receives the given evaluation context.
		ExpressionTreeVisitor visitor = new ExpressionTreeVisitor(context, target, queryText);
		visitor.accept(this);
	}

	XQueryExpr getRootExpr()
	{
		return this.expr;
	}
}
