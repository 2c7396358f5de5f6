/*
 * Evaluates a compiled XQuery module and describes it for callers and plan output. Each call to
 * evaluate builds a fresh XQueryContext through createContext, which recurses into every imported
 * module and attaches its context as a subcontext keyed by namespace. The body expression is then
 * evaluated in that context. For an updating module the whole result is collected first, and the
 * pending updates are applied afterwards. The same instance also yields its declarations, a lazy
 * chain of external functions across imports, and a query plan written through the visitor
 * methods.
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
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.DynamicContext;
import com.minetra.xquery.context.FunctionDefinition;
import com.minetra.xquery.context.VariableDef;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.updates.PendingUpdateList;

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
 * A compiled module: the body expression, variable slot count, declarations, imported modules
 * keyed by namespace, and the compiler settings it was built with.
 */
public final class XQueryModule implements Visitable {
  private final XQueryExpr expr;
  /**
   * Sizes the variable slot array of each XQueryContext built in createContext.
   */
  private final int numVars;
  private final List<VariableDef> declaredVars;
  private final List<FunctionDefinition> functionList;
  /**
   * Keys become subcontext names in createContext. May be null, which getImportedModules turns
   * into an empty list.
   */
  private final Map<String, XQueryModule> importedModules;
  private final String moduleNamespace;
  private final MinetraXQueryCompilerIf.RevalidationMode revalidationMode;
  /**
   * Decides whether evaluate returns the live sequence or collects it and applies the pending
   * update list.
   */
  private final boolean modifying;
  /**
   * Language settings: drained to the debug stream on each evaluate and the source of getOptions.
   */
  private final Settings settings;
  private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
  private final String queryText;
  /**
   * The same object is handed to every DynamicContext built by createContext.
   */
  private final XQueryCompilerImpl.CompilerSettings staticSettings;

  /**
   * Lists and the import map are stored as given, not copied, so later changes by the caller show
   * through the getters.
   */
  public XQueryModule(String moduleNamespace, XQueryExpr expr, int numVars, List<VariableDef> declaredVars,
          List<FunctionDefinition> functionList, Map<String, XQueryModule> importedModules, XQueryCompilerImpl.CompilerSettings settings,
          Settings languageSettings, boolean modifying, String queryText) {
    this.moduleNamespace = moduleNamespace;
    this.expr = expr;
    this.numVars = numVars;
    this.declaredVars = declaredVars;
    this.functionList = functionList;
    this.importedModules = importedModules;
    this.staticSettings = settings;
    this.settings = languageSettings;
    this.modifying = modifying;
    // Revalidation mode and XML version are read once here. Later changes to the settings object
    // do not reach these two fields, but staticSettings itself stays shared.
    this.revalidationMode = settings.getRevalidationMode();
    this.xmlVersion = settings.getXMLVersion2();
    this.queryText = queryText;
  }

  /**
   * Per call it resolves the debug stream, drains the language settings into it, builds the
   * context tree, evaluates the body, then wraps the result.
   */
  MinetraXQueryResultIf evaluate(Session session, DomNode context, boolean undefinedContextItem, Map<QName, List<?>> params,
          Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, DomDocument creationDoc, MinetraXQueryPolicyIf securityPolicy,
          Executor parallelExecutor, int maxQueueSize, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint,
          MinetraThesaurusHandlerIf thesaurusHandler, MinetraXQueryExtensionFunctionIf highlighter, MinetraScoreBoostFactorIf boostFactor,
          MinetraWeightedFreshnessBoostIf weightedFreshnessBoost, Map<String, Timing.Timer> timers, final Map<Settings.Type, String> options,
          PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver) {

    // Falls back to standard output with autoflush on println.
    if (debugStream == null) {
      debugStream = new PrintWriter(new OutputStreamWriter(System.out), true);
    }

    // Runs after the null check, so it always receives a stream.
    settings.drainTo(debugStream);

    XQueryContext privateContext = createContext(session, context, undefinedContextItem, params, externalFunctions, creationDoc,
            securityPolicy, parallelExecutor, maxQueueSize, documentFilter, documentFilterSizeHint, thesaurusHandler, highlighter,
            boostFactor, weightedFreshnessBoost, timers, options, debugStream, debugStreamsByOption, resolver);
    // The main expression is always evaluated in ordered mode.
    ResultSequence result = expr.evaluate(privateContext, true);

    if (!modifying) {
      // The sequence is handed over unconsumed together with the context it was evaluated in.
      return QueryResult.ofSequence(this, privateContext, result);
    } else {
      // need to evaluate updating query to build up a PUL
      // and then apply this PUL
      ArrayList<Item> values = new ArrayList<Item>();
      Item val = null;
      // Reads until nextItem returns null, so the body has been evaluated in full before applyAll
      // below runs.
      while ((val = result.nextItem()) != null) {
        values.add(val);
      }
      // Applied with the revalidation mode captured when the module was built.
      PendingUpdateList.applyAll(null, privateContext.getModifications(), revalidationMode, null);
      // The caller sees the items produced by the body, not a re-read of data after the updates.
      return QueryResult.ofIterator(this, privateContext, values.iterator());
    }
  }

  /**
   * Builds a fresh context per call and recurses into each import with the same arguments. A
   * module imported twice gets two separate contexts, and the import map must not lead back to
   * this module.
   */
  private XQueryContext createContext(Session session, DomNode context, boolean undefinedContextItem, Map<QName, List<?>> params,
          Map<QName, MinetraXQueryExtensionFunctionIf> externalFunctions, DomDocument creationDoc, MinetraXQueryPolicyIf securityPolicy,
          Executor parallelExecutor, int maxQueueSize, MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint,
          MinetraThesaurusHandlerIf thesaurusHandler, MinetraXQueryExtensionFunctionIf highlighter, MinetraScoreBoostFactorIf boostFactor,
          MinetraWeightedFreshnessBoostIf weightedFreshnessBoost, Map<String, Timing.Timer> timers, final Map<Settings.Type, String> options,
          PrintWriter debugStream, Map<QName, PrintWriter> debugStreamsByOption, XQueryResolverIf resolver) {
    // Combines the per-call arguments with this module's functions, static settings, captured XML
    // version and query text.
    DynamicContext staticContext = new DynamicContext(session, context, undefinedContextItem, params, creationDoc, functionList,
            externalFunctions, staticSettings, securityPolicy, xmlVersion, parallelExecutor, maxQueueSize, documentFilter,
            documentFilterSizeHint, thesaurusHandler, highlighter, boostFactor, weightedFreshnessBoost, queryText, timers, options,
            debugStream, debugStreamsByOption, resolver);
    // The slot array must exist before declareVariables fills it with the module's declared
    // variables.
    XQueryContext privateContext = new XQueryContext(staticContext, numVars);
    staticContext.declareVariables(privateContext, declaredVars);
    // Null means no imports.
    if (importedModules != null) {
      for (Map.Entry<String, XQueryModule> entry : importedModules.entrySet()) {
        // Each import's context is built completely, including its own imports, before being
        // attached under its namespace key.
        privateContext.addSubContext(entry.getKey(), entry.getValue().createContext(session, context, undefinedContextItem, params,
                externalFunctions, creationDoc, securityPolicy, parallelExecutor, maxQueueSize, documentFilter, documentFilterSizeHint,
                thesaurusHandler, highlighter, boostFactor, weightedFreshnessBoost, timers, options, debugStream, debugStreamsByOption, resolver));
      }
    }
    return privateContext;
  }

  public List<VariableDef> getDeclaredVariables() {
    return declaredVars;
  }

  public List<FunctionDefinition> getFunctionList() {
    return functionList;
  }

  public Collection<XQueryModule> getImportedModules() {
    // Callers such as getExternalFunctions can loop without a null check.
    return importedModules == null ? Collections.<XQueryModule>emptyList() : importedModules.values();
  }

  /**
   * Returns a lazy iterator: this module's external functions first, then each import's, depth
   * first. Filtering happens as it is consumed.
   */
  public Iterator<FunctionDefinition> getExternalFunctions() {
    Predicate<FunctionDefinition> isExternal = new Predicate<FunctionDefinition>() {
      @Override
      public boolean apply(FunctionDefinition input) {
        return input.isExternal();
      }
    };
    // Example: module A declares external f and imports B, which declares external g and imports C
    // with external h. The iterator yields f, then g, then h. Sibling imports follow the map's
    // iteration order.
    Iterator<FunctionDefinition> res = Iterators.filter(functionList.iterator(), isExternal);
    for (XQueryModule imported : getImportedModules()) {
      // Each concat wraps the previous iterator, so nothing is filtered until the caller iterates.
      res = Iterators.concat(res, imported.getExternalFunctions());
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
    // These come from the language settings, not from the compiler settings' options map.
    return settings.getExternalOptions();
  }

  public String getQueryText() {
    return queryText;
  }

  @Override
  public void accept(ExprVisitor.AttributeWriter visitor) {
    // The namespace is the only attribute this module writes to the plan element.
    visitor.writeAttribute("moduleNamespace", moduleNamespace);
  }

  @Override
  public void accept(ExprVisitor visitor) {
    // Only the body expression is visited; declared functions and imported modules are not.
    visitor.visit(expr);
  }

  @Override
  public String getElementName() {
    // Element name used for this module in the serialized plan.
    return "XQueryQuery";
  }

  public void serialize(Document target) {
    // Without an evaluation context the plan carries no runtime values.
    QueryPlanSerializer visitor = new QueryPlanSerializer(null, target, queryText);
    visitor.visit(this);
  }

  public void serialize(XQueryContext context, Document target) {
    // The given context lets the serializer include values from an evaluation, unlike the
    // context-free overload.
    QueryPlanSerializer visitor = new QueryPlanSerializer(context, target, queryText);
    visitor.visit(this);
  }

  /**
   * Package-private access to the body expression.
   */
  XQueryExpr getExpr() {
    return expr;
  }
}
