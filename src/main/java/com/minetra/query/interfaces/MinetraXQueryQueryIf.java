package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * Interface for an XQuery query.
 */
public interface MinetraXQueryQueryIf extends MinetraObjectIf, MinetraPreparedQueryIf {

    /**
     * The namespace for the XQuery language.
     */
    public static final String XQUERY_LANGUAGE_NAMESPACE = "http://www.w3.org/2012/xquery";
    
    /**
     * The namespace for the XPath functions.
     */
    public static final String XQUERY_FUNCTIONS_NAMESPACE = "http://www.w3.org/2005/xpath-functions";
    
    /**
     * The namespace for the XPath math functions.
     */
    public static final String XQUERY_MATH_FUNCTIONS_NAMESPACE = "http://www.w3.org/2005/xpath-functions/math";
    
    /**
     * The namespace for the XQuery local functions.
     */
    public static final String XQUERY_LOCAL_NAMESPACE = "http://www.w3.org/2005/xquery-local-functions";
    
    /**
     * The namespace for XQuery serialization.
     */
    public static final String XQUERY_SERIALIZATION_NAMESPACE = "http://www.w3.org/2010/xslt-xquery-serialization";
    
    /**
     * The namespace for the Minetra functions.
     */
    public static final String MINETRA_FUNCTION_NAMESPACE = "http://www.x-hive.com/2001/08/xquery-functions";

    /**
     * The option name for the schema aware feature.
     */
    public static final QName XQUERY_SCHEMA_AWARE_OPTION         = new QName(XQUERY_LANGUAGE_NAMESPACE, "schema-aware");
    
    /**
     * The option name for the static typing feature.
     */
    public static final QName XQUERY_STATIC_TYPING_OPTION        = new QName(XQUERY_LANGUAGE_NAMESPACE, "static-typing");
    
    /**
     * The option name for the module feature.
     */
      public static final QName XQUERY_MODULE_OPTION                = new QName(XQUERY_LANGUAGE_NAMESPACE, "module");
    
    /**
     * The option name for the higher order function feature.
     */
    public static final QName XQUERY_HIGHER_ORDER_FUNCTION_OPTION  =   new QName(XQUERY_LANGUAGE_NAMESPACE, "higher-order-function");
    
    /**
     * The option name for all extensions.
     */
    public static final QName XQUERY_ALL_EXTENSIONS_OPTION = new QName(XQUERY_LANGUAGE_NAMESPACE, "all-extensions");
    
    /**
     * The option name for requiring a feature.
     */
    public static final QName XQUERY_REQUIRE_FEATURE_OPTION = new QName(XQUERY_LANGUAGE_NAMESPACE, "require-feature");
    
    /**
     * The option name for prohibiting a feature.
     */
    public static final QName XQUERY_PROHIBIT_FEATURE_OPTION = new QName(XQUERY_LANGUAGE_NAMESPACE, "prohibit-feature");

    /**
     * The option name for all optional features.
     */
    public static final QName XQUERY_ALL_OPTIONAL_FEATURES_OPTION = new QName(XQUERY_LANGUAGE_NAMESPACE, "all-optional-features");

    /**
     * The option name for the optimizer debug mode.
     */
    public static final QName MINETRA_OPTIMIZER_DEBUG             = new QName(MINETRA_FUNCTION_NAMESPACE, "optimizer-debug", "minetra");
    
    /**
     * The option name for the queryplan debug mode.
     */
    public static final QName MINETRA_QUERYPLAN_DEBUG             = new QName(MINETRA_FUNCTION_NAMESPACE, "queryplan-debug", "minetra");
    
    /**
     * The option name for the pathexpr debug mode.
     */
    public static final QName MINETRA_PATHEXPR_DEBUG             = new QName(MINETRA_FUNCTION_NAMESPACE, "pathexpr-debug", "minetra");
    
    /**
     * The option name for the index debug mode.
     */
    public static final QName MINETRA_INDEX_DEBUG                 = new QName(MINETRA_FUNCTION_NAMESPACE, "index-debug", "minetra");
    
    /**
     * The option name for the statistics debug mode.
     */
    public static final QName MINETRA_STATISTICS_DEBUG            = new QName(MINETRA_FUNCTION_NAMESPACE, "statistics-debug", "minetra");
    
    /**
     * The option name for ignoring indexes.
     */
    public static final QName MINETRA_IGNORE_INDEXES              = new QName(MINETRA_FUNCTION_NAMESPACE, "ignore-indexes", "minetra");
    
    /**
     * The option name for using indexes.
     */
    public static final QName MINETRA_USE_INDEXES                 = new QName(MINETRA_FUNCTION_NAMESPACE, "use-indexes", "minetra");
    
    /**
     * The option name for setting the full text search analyzer class.
     */
    public static final QName MINETRA_FTS_ANALYZER_CLASS          = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-analyzer-class", "minetra");

   /**
     * The option name for the full text search implicit conjunction.
     */
    public static final QName MINETRA_FTS_IMPLICIT_CONJUNCTION    = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-implicit-conjunction", "minetra");

   /**
     * The option name for setting the full text search similarity class.
     */
    public static final QName MINETRA_FTS_SIMILARITY_CLASS        = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-similarity-class", "minetra");

    /**
     * The option name for setting the full text search thesaurus class.
     */
     public static final QName MINETRA_FTS_THESAURUS_CLASS = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-thesaurus-class", "minetra");

    /**
     * The option name for setting the implicit timezone.
     */
    public static final QName IMPLICIT_TIMEZONE                  = new QName(MINETRA_FUNCTION_NAMESPACE, "implicit-timezone");

    /**
     * The option name for setting the max tail recursion depth allowed.
     */
    public static final QName MINETRA_MAX_TAIL_RECURSION_DEPTH    = new QName(MINETRA_FUNCTION_NAMESPACE, "max-tail-recursion-depth", "minetra");

    /**
     * The option name for the timer: <code>setOption(MINETRA_TIMER, "on")</code> records the
     * timings that getTimings() returns.
     */
    public static final QName MINETRA_TIMER                       = new QName(MINETRA_FUNCTION_NAMESPACE, "timer", "minetra");
    
    /**
     * The option name used to profile a query.
     */
    public static final QName MINETRA_PROFILE                     = new QName(MINETRA_FUNCTION_NAMESPACE, "profile", "minetra");
    
   /**
     * The option name for parallel execution.
     */
    public static final QName MINETRA_PARALLEL                     = new QName(MINETRA_FUNCTION_NAMESPACE, "parallel", "minetra");
    
    /**
     * The option name for parallel lucene queries.
     */
    public static final QName MINETRA_PARALLEL_LUCENE = new QName(MINETRA_FUNCTION_NAMESPACE, "parallel-query-lucene", "minetra");
    
    /**
     * The option name for the results window size.
     */
    public static final QName MINETRA_RESULTS_WINDOW_SIZE = new QName(MINETRA_FUNCTION_NAMESPACE, "results-window-size", "minetra");
    
    /**
     * The option name for ignoring empty full text clauses.
     */
    public static final QName MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES = new QName(MINETRA_FUNCTION_NAMESPACE, "ignore-empty-fulltext-clauses", "minetra");
        
    /**
     * The option name for the PathExpr.
     */
    public static final QName MINETRA_PATH_EXPR                           = new QName(MINETRA_FUNCTION_NAMESPACE, "PathExpr"                       );

        /**
        * The option name for returning all versions.
        */
    public static final QName MINETRA_OPTION_RETURN_ALL_VERSIONS          = new QName(MINETRA_FUNCTION_NAMESPACE, "return-versions-all"           );
    
        /**
        * The option name for returning the versions at a date.
        */
    public static final QName MINETRA_OPTION_RETURN_VERSIONS_AT_DATE      = new QName(MINETRA_FUNCTION_NAMESPACE, "return-versions-at-date"       );
    
        /**
        * The option name for returning the versions before a date.
        */
    public static final QName MINETRA_OPTION_RETURN_VERSIONS_BEFORE_DATE  = new QName(MINETRA_FUNCTION_NAMESPACE, "return-versions-before-date"    );
    
        /**
        * The option name for returning the versions after a date.
        */
    public static final QName MINETRA_OPTION_RETURN_VERSIONS_AFTER_DATE   = new QName(MINETRA_FUNCTION_NAMESPACE, "return-versions-after-date"     );

    /**
     * Evaluate the query.
     *
     * @return the result.
     */
    public MinetraXQueryResultIf execute();

    /**
     * Evaluate the query and commit the update if true.
     *
     * @param commit if true commit after query execution.
     * @return the result.
     */
    public MinetraXQueryResultIf execute(boolean commit);

    /**
     * Set the given function.
     *
     * @param functionName name of the function.
     * @param function function to execute.
     */
    public void setFunction(String functionName, MinetraXQueryExtensionFunctionIf function);

    /**
     * Set the given external function.
     *
     * @param uri namespaceUri of the function
     * @param functionName name of the function.
     * @param function function to execute.
     */
    public void setFunction(String uri, String functionName, MinetraXQueryExtensionFunctionIf function);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, Iterator<?> value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, Iterator<?> value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, Object value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, Object value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable, each element becomes
     * item in the sequence of the variable.
     */
    public void setVariable(String variable, Object[] value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable, each element becomes
     * item in the sequence of the variable.
     */
    public void setVariable(String uri, String variable, Object[] value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, int value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, int value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, boolean value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, boolean value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, double value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, double value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, float value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, float value);

    /**
     * Set an external variable to a default namespace URI.
     *
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String variable, long value);

    /**
     * Set an external variable.
     *
     * @param uri namespace of the variable name.
     * @param variable variable name.
     * @param value value of the variable
     */
    public void setVariable(String uri, String variable, long value);

    /**
     * Set the context item for this execution.
     *
     * @param contextItem Node or a simple value.
     */
    public void setContextItem(Object contextItem);

    /**
     * Test if the given variable is bound.
     *
     * @param variableName local variable name.
     * @return true if it is bound.
     */
    public boolean isVariableSet(String variableName);

    /**
     * Test if the given variable is bound.
     *
     * @param uri namespace of the variable name.
     * @param variableName local variable name.
     * @return true if it is bound.
     */
    public boolean isVariableSet(String uri, String variableName);

    /**
     * Test if the given function is bound.
     *
     * @param functionName the local function name.
     * @return true if the function is bound.
     */
    public boolean isFunctionSet(String functionName);

    /**
     * Test if the given function is bound.
     *
     * @param uri namespace of the function name.
     * @param functionName the local function name.
     * @return true if the function is bound.
     */
    public boolean isFunctionSet(String uri, String functionName);

    /**
     * Set the document used for node creation.
     *
     * @param document the document
     */
    public void setCreationDocument(MinetraDocumentIf document);

    /**
     * Use a custom executor for parallel execution.
     *
     * @param executor Custom executor to start the threads on.
     * @param maxQueueSize maximum size of the queue.
     * @deprecated Use {@link #setParallelExecutor(com.minetra.query.interfaces.MinetraXQueryExecutorIf, javax.xml.namespace.QName)}
     */
    @Deprecated
    public void setParallelExecution(Executor executor, int maxQueueSize);

    /**
     * Use a custom parallel executor.
     *
     * @param executor Custom executor.
     * @param blockId name to identify the executor.
     */
    public void setParallelExecutor(MinetraXQueryExecutorIf executor, QName blockId);

    /**
     * Gets the parallel executor for the specified blockId
     *
     * @param blockId blockId of the executor
     * @return the executor
     */
    public MinetraXQueryExecutorIf getParallelExecutor(QName blockId);

    /**
     * Use a custom executor for parallel execution.
     *
     * @param executor Custom executor to start the threads on.
     * @deprecated Use {@link #setParallelExecutor(com.minetra.query.interfaces.MinetraXQueryExecutorIf, javax.xml.namespace.QName)}
     */
    @Deprecated
    public void setParallelExecution(Executor executor);

    /**
     * Set up a filter for the documents the query may access.
     *
     * @param filter filter to install.
     * @param lockType The lock type used when accessing documents.
     */
    public void setDocumentFilter(MinetraXQueryFilterIf filter, int lockType);

    /**
     * Set a thesaurus handler.
     *
     * @param handler handler to install.
     */
    public void setThesaurusHandler(MinetraThesaurusHandlerIf handler);

    /**
     * Set the highlighter for the full text searches.
     *
     * @param highlighter highlighter to install.
     */
    public void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter);

    /**
     * Set the library score boost factor for the full text searches.
     *
     * @param boostFactor boost factor to install.
     */
    public void setLibraryScoreBoostFactor(MinetraScoreBoostFactorIf boostFactor);

    /**
     * Set the library weighted freshness boost for the full text searches.
     *
     * @param boostFactor boost to install.
     */
    public void setLibraryWeightedFreshnessBoost(MinetraWeightedFreshnessBoostIf boostFactor);

    /**
     * Get the timings of the query.
     *
     * @return Map with the timings
     */
    public Map<String, Long> getTimings();

    /**
     * @deprecated use setDebugStream(QName,PrintWriter)
     */
    @Deprecated
    public void setDebugStream(PrintStream output);

    /**
     * Set debug stream for all minetra debug options.
     *
     * @param writer writer to whom debug output will be written
     */
    public void setDebugStream(PrintWriter writer);

    /**
     * Set debug stream for a specific minetra option.
     *
     * @param resourceName QName of the option to set the debug stream for
     * @param writer Writer to whom debug output will be written
     */
    public void setDebugStream(QName resourceName, PrintWriter writer);
    
   /**
     * Set an option to a specified value.
     *
     * @param optionName QName of the option to be set
     * @param optionValue Value of the option
     */
    public void setOption(QName optionName, String optionValue);
    
    /**
     * Return a query plan for this configured query.
     * 
     * @return the query plan
     */
    public MinetraDocumentIf getQueryPlan();
}
