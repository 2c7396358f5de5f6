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
import com.minetra.query.interfaces.MinetraXQueryExecutorIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.util.Strings;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.XQueryCompiler.StaticXQuerySettings;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.context.QueryContext;
import com.minetra.xquery.context.VariableDeclaration;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.updates.ModificationTracker;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;

/**
 * A CompiledQuery represents an XQuery (possibly containing update
 * expressions) that has been compiled and is ready for execution. It wraps the
 * expression tree together with the declarations and imported modules of the
 * query.
 */
public final class CompiledQuery implements PlanVisitable {
	private final XQueryExpr expr;
	private final int variableCount;
	private final List<VariableDeclaration> declaredVars;
	/**
	 * List of {@link XQueryFunctionDefinition}
	 */
	private final List<XQueryFunctionDefinition> functionList;
	/**
	 * Imported modules; each key names the sub-context created for the module.
	 */
	private final Map<String, CompiledQuery> importedModules;
	private final String moduleNamespace;
	private final MinetraXQueryCompilerIf.RevalidationMode revalidationMode;
	private final boolean modifying;
	private final Settings settings;
	private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
	private final String queryText;
	private final StaticXQuerySettings staticSettings;

	public CompiledQuery(String moduleNamespace, XQueryExpr e, int variables, List<VariableDeclaration> declared,
			List<XQueryFunctionDefinition> funcs, Map<String, CompiledQuery> imp, StaticXQuerySettings n, Settings settings, boolean modifying,
			String queryText) {
		this.moduleNamespace = moduleNamespace;
		this.expr = e;
		this.variableCount = variables;
		this.declaredVars = declared;
		this.functionList = funcs;
		this.importedModules = imp;
		this.staticSettings = n;
		this.settings = settings;
		this.modifying = modifying;
		// Revalidation mode and XML version are read from the settings once, here. Later changes
		// to that StaticSettings do not reach these two fields, while the rest of it is read
		// through the shared reference.
		this.revalidationMode = n.getRevalidationMode();
		this.xmlVersion = n.getXmlVersion();
		this.queryText = queryText;
	}

	MinetraXQueryResultIf evaluate(Session nc, DomNode context, boolean undefinedContextItem, Map<QName, Iterable<?>> params,
			Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, DomDocument creationDoc, MinetraXQueryPolicyIf securityPolicy,
			Map<QName, MinetraXQueryExecutorIf> executors, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint,
			MinetraThesaurusHandlerIf thesaurusHandler, MinetraXQueryExtensionFunctionIf highlighter,
			MinetraScoreBoostFactorIf boostFactor, MinetraWeightedFreshnessBoostIf weightedFreshnessBoost,
			Map<String, TimerExpr.StopWatch> timers, Map<Settings.Type, String> options, PrintWriter debug,
			Map<QName, PrintWriter> debugStreamsByOption, Map<QName, PrintWriter> statisticsStreamsByOption, XQueryResolverIf resolver,
			DOMConfiguration parseConfiguration) {
		// The fallback writer flushes automatically and writes System.out as UTF-8. It is never
		// closed, so System.out stays open.
		if (debug == null) {
			// without a debug stream, debug output goes to standard output
			@SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(System.out, Strings.UTF8), true);
			debug = printWriter;
		}
		// Parser settings are flushed to whichever debug writer is in use before evaluation
		// starts.
		settings.flushDebugOutput(debug);
		QueryContext2 privateContext = createPrivateContext(nc, context, undefinedContextItem, params, externalFunctions, creationDoc,
				securityPolicy, executors, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter, boostFactor,
				weightedFreshnessBoost, timers, options, debug, debugStreamsByOption, statisticsStreamsByOption, resolver,
				parseConfiguration);
		ResultSequence result = expr.evaluate(privateContext, true);
		// A read-only query hands its result sequence to XQueryResult without reading it here.
		if (!modifying)
			return XQueryResult.create(this, privateContext, result);

		else {
			// apply pending updates
			ArrayList<XQueryValue> values = new ArrayList<XQueryValue>();
			XQueryValue val;
			// The whole result is drained into a list before ModificationTracker.applyModifications runs, so every item is
			// computed before any pending update is applied. The returned iterator reads from that
			// list, not from the live sequence.
			while ((val = result.nextItem()) != null) {
				values.add(val);
			}
			ModificationTracker.applyModifications(null, privateContext.getModifications(), revalidationMode, null);
			return XQueryResult.create(this, privateContext, values.iterator());
		}
	}

	/**
	 * This builds one StaticContext and QueryContext2 for this module, then recurses into each
	 * imported module with the same runtime arguments. Each import's context is attached under
	 * that import's key. Every module uses its own function list, static settings, XML version and
	 * query text. A module reached through several imports gets a fresh context each time.
	 */
	private QueryContext2 createPrivateContext(Session nc, DomNode context, boolean undefinedContextItem,
			Map<QName, Iterable<?>> params, Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, DomDocument creationDoc,
			MinetraXQueryPolicyIf securityPolicy, Map<QName, MinetraXQueryExecutorIf> executors, MinetraXQueryFilterIf documentFilter,
			int documentFilterSizeHint, MinetraThesaurusHandlerIf thesaurusHandler, MinetraXQueryExtensionFunctionIf highlighter,
			MinetraScoreBoostFactorIf boostFactor, MinetraWeightedFreshnessBoostIf weightedFreshnessBoost,
			Map<String, TimerExpr.StopWatch> timers, Map<Settings.Type, String> options, PrintWriter debugStream,
			Map<QName, PrintWriter> debugStreamsByOption, Map<QName, PrintWriter> statisticsStreamsByOption, XQueryResolverIf r,
			DOMConfiguration parseConfiguration) {
		QueryContext staticContext = new QueryContext(nc, context, undefinedContextItem, params, creationDoc, this.functionList,
				externalFunctions, this.staticSettings, securityPolicy, this.xmlVersion, executors, documentFilter,
				documentFilterSizeHint, thesaurusHandler, highlighter, boostFactor, weightedFreshnessBoost, this.queryText, timers,
				options, debugStream, debugStreamsByOption, statisticsStreamsByOption, r, parseConfiguration);
		// The context is sized by variableCount from compilation, and declared variables are bound
		// only after it exists.
		QueryContext2 privateContext = new QueryContext2(staticContext, variableCount);
		staticContext.declareVars(privateContext, this.declaredVars);
		// A null map is treated as having no imports.
		if (importedModules != null)
			for (Map.Entry<String, CompiledQuery> entry : importedModules.entrySet())
				privateContext.addSubContext(entry.getKey(),
						entry.getValue().createPrivateContext(nc, context, undefinedContextItem, params, externalFunctions, creationDoc,
								securityPolicy, executors, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter,
								boostFactor, weightedFreshnessBoost, timers, options, debugStream, debugStreamsByOption,
								statisticsStreamsByOption, r, parseConfiguration));
		return privateContext;
	}

	/**
	 * Get variables declared globally in this query.
	 * 
	 * @return declared variables
	 */
	public List<VariableDeclaration> getDeclaredVariables() {
		return declaredVars;
	}

	/**
	 * Get functions declared in this query.
	 * 
	 * @return list of function declarations.
	 */
	public List<XQueryFunctionDefinition> getFunctionList() {
		return functionList;
	}

	/**
	 * Get all module imports in this query. This does not contain nested imports
	 * (implied imports), only the explicit imports declared in this query are
	 * included.
	 * 
	 * @return imported modules.
	 */
	public Collection<CompiledQuery> getImportedModules() {
		return importedModules == null ? Collections.<CompiledQuery>emptyList() : importedModules.values();
	}

	/**
	 * Get all {@link XQueryFunctionDefinition external functions} in this query (including all
	 * (nested) imports).
	 * 
	 * @return external functions.
	 */
	public Iterator<XQueryFunctionDefinition> getExternalFunctions() {
		Predicate<XQueryFunctionDefinition> isExternal = new Predicate<XQueryFunctionDefinition>() {
			@Override
			public boolean apply(XQueryFunctionDefinition input) {
				return input.isExternal();
			}
		};
		// The filter and concatenation run lazily, as the caller iterates. This module's external
		// functions come first, then each import's, recursively, in the map's iteration order.
		Iterator<XQueryFunctionDefinition> res = Iterators.filter(functionList.iterator(), isExternal);
		for (CompiledQuery imported : getImportedModules())
			res = Iterators.concat(res, imported.getExternalFunctions());
		return res;
	}

	/**
	 * Returns the namespace of this module (if any).
	 * 
	 * @return module namespace
	 */
	public String getModuleNamespace() {
		return moduleNamespace;
	}

	/**
	 * Returns <code>true</code> if this expression (query) contains updates
	 * expressions.
	 * 
	 * @return <code>true</code> if this expression is modifying.
	 */
	public boolean isModifying() {
		return modifying;
	}

	/**
	 * Get all user-defined options.
	 * 
	 * @return user defined options
	 */
	public Map<QName, String> getOptions() {
		// These options live in the parser Settings, separate from the StaticSettings options map
		// passed to StaticContext. setOption below writes to the same Settings.
		return settings.getOptionValues();
	}

	/**
	 * Define a user-defined option.
	 * 
	 * @param name
	 *          option name.
	 * @param value
	 *          option value.
	 */
	public void setOption(QName name, String value) {
		settings.setOption(name, value);
	}

	public String getQueryText() {
		return this.queryText;
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink w) {
		w.setAttribute("moduleNamespace", moduleNamespace);
	}

	@Override
	public void visitChildren(PlanVisitor dw) {
		dw.visit(expr);
	}

	@Override
	public String getElementName() {
		return "XQueryQuery";
	}

	/**
	 * Writes the XML form of this query into the given document.
	 * 
	 * @param addTo
	 */
	public void serializeTo(Document addTo) {
		// No evaluation context is supplied, so the dump is written without one.
		QueryPlanWriter writer = new QueryPlanWriter(null, addTo, this.queryText);
		writer.visit(this);
	}

	/**
	 * Writes the XML form of this query into the given document, using the given
	 * evaluation context.
	 * 
	 * @param ctx
	 * @param addTo
	 */
	public void serializeWith(QueryContext2 ctx, Document addTo) {
		QueryPlanWriter writer = new QueryPlanWriter(ctx, addTo, this.queryText);
		writer.visit(this);
	}

	XQueryExpr getExpr() {
		return this.expr;
	}

}
