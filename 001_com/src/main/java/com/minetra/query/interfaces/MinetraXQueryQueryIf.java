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
 * An XQuery ready for execution. This is similar to a SQL Statement.
 *
 * Instances are obtained from a {@link MinetraPreparedQueryIf}.
 *
 * This interface can be used to:
 * <ul>
 * <li>Enable some optimizer options</li>
 * <li>Set values of variables and functions</li>
 * <li>Influence scoring of full-text search using thesauri or custom boost factors</li>
 * </ul>
 *
 * @see MinetraXQueryResultIf
 */

public interface MinetraXQueryQueryIf extends MinetraObjectIf, MinetraPreparedQueryIf {

   /**
     * The namespace used for the standard XQuery functions.
     */
    String XQUERY_FUNCTIONS_NAMESPACE = "http://www.w3.org/2005/xpath-functions";
    /**
     * The namespace used for the standard XQuery math functions.
     */
    String XQUERY_MATH_FUNCTIONS_NAMESPACE = "http://www.w3.org/2005/xpath-functions/math";
    /**
     * The namespace used for local functions and variables
     */
    String XQUERY_LOCAL_NAMESPACE = "http://www.w3.org/2005/xquery-local-functions";
    /**
     * The namespace used for XQuery options.
     *
     * @see #setOption(javax.xml.namespace.QName, String)
     */
    String XQUERY_OPTIONS_NAMESPACE = "http://www.w3.org/2011/xquery-options";
    /**
     * The namespace for MineTra-specific functions and variables
     */
    String MINETRA_FUNCTION_NAMESPACE = "http://www.x-hive.com/2001/08/xquery-functions";
    /**
     * Controls the debug output of the optimizer.
     *
     * @see #setDebugStream(QName, PrintWriter)
     */
    QName MINETRA_OPTIMIZER_DEBUG = new QName(MINETRA_FUNCTION_NAMESPACE, "optimizer-debug", "minetra");
    /**
     * Switches on or off whether some debugging information is shown in the query plan.
     *
     * @see #setOption(QName, String)
     */
    QName MINETRA_QUERYPLAN_DEBUG = new QName(MINETRA_FUNCTION_NAMESPACE, "queryplan-debug", "minetra");
    /**
     * Controls the path expression debugging output of the optimizer.
     *
     * @see #setDebugStream(QName, PrintWriter)
     */
    QName MINETRA_PATHEXPR_DEBUG = new QName(MINETRA_FUNCTION_NAMESPACE, "pathexpr-debug", "minetra");
    /**
     * Controls the index debugging output of the optimizer.
     *
     * @see #setDebugStream(QName, PrintWriter)
     */
    QName MINETRA_INDEX_DEBUG = new QName(MINETRA_FUNCTION_NAMESPACE, "index-debug", "minetra");
    /**
     * Option to ignore indexes.
     */
    QName MINETRA_IGNORE_INDEXES = new QName(MINETRA_FUNCTION_NAMESPACE, "ignore-indexes", "minetra");
    /**
     * Full-text analyzer used in queries for a database or library.
     * The value is the fully qualified class name for an analyzer extending Lucene's
     * org.apache.lucene.analysis.Analyzer.
     *
     * @see #setOption(QName, String)
     */
    QName MINETRA_FTS_ANALYZER_CLASS = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-analyzer-class", "minetra");
    /**
     * Full-text implicit conjunction option.
     *
     * @see #setOption(QName, String)
     */
    QName MINETRA_FTS_IMPLICIT_CONJUNCTION = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-implicit-conjunction", "minetra");
    /**
     * Full-text: similarity implementation to use for weight calculation (a class name).
     *
     * @see #setOption(QName, String)
     */
    QName MINETRA_FTS_SIMILARITY_CLASS = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-similarity-class", "minetra");
    /**
     * Full-text search: thesaurus implementation to use (a Java class name).
     *
     * @see #setOption(QName, String)
     */
    QName MINETRA_FTS_THESAURUS_CLASS = new QName(MINETRA_FUNCTION_NAMESPACE, "fts-thesaurus-class", "minetra");

    /**
     * Option for the implicit timezone of the query.
     */
    QName IMPLICIT_TIMEZONE = new QName(MINETRA_FUNCTION_NAMESPACE, "implicit-timezone");

    /**
     * Maximum tail recursion depth.
     */
    QName MINETRA_MAX_TAIL_RECURSION_DEPTH = new QName(MINETRA_FUNCTION_NAMESPACE, "max-tail-recursion-depth", "minetra");
    /**
     * Turn the timer on, using '<code>setOption(MINETRA_TIMER, "on")</code>'.
     *
     * @see #setOption(QName, String)
     * @see #getTimings()
     */
    QName MINETRA_TIMER = new QName(MINETRA_FUNCTION_NAMESPACE, "timer", "minetra");
    /**
     * Profiling option.
     */
    QName MINETRA_PROFILE = new QName(MINETRA_FUNCTION_NAMESPACE, "profile", "minetra");
    /**
     * Reserved.
     */
    QName MINETRA_PARALLEL = new QName(MINETRA_FUNCTION_NAMESPACE, "parallel", "minetra");
    /**
     * Reserved.
     *
     * @see #MINETRA_PARALLEL
     */
    QName MINETRA_RESULTS_WINDOW_SIZE = new QName(MINETRA_FUNCTION_NAMESPACE, "results-window-size", "minetra");
    /**
     * Set to <code>true</code> if you want full-text search to delegate to Lucene to parallelize.
     * Reserved.
     *
     * @see #setOption(QName, String)
     */
    QName MINETRA_PARALLEL_LUCENE = new QName(MINETRA_FUNCTION_NAMESPACE, "parallel-query-lucene", "minetra");


    /**
     * Set to overwrite the default setting for queries against libraries/databases.
     * @see #setOption(QName, String)
     */
    QName MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES = new QName(MINETRA_FUNCTION_NAMESPACE, "ignore-empty-fulltext-clauses", "minetra");

    /**
     * Evaluate this <code>MinetraXQueryQueryIf</code>.
     *
     * @return an <code>MinetraXQueryResultIf</code> object representing are resulting query
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf execute();

    /**
     * Evaluate this <code>MinetraXQueryQueryIf</code>.
     *
     * @param compile if true then query may be compiled to XBIR
     * @return an <code>MinetraXQueryResultIf</code> object representing are resulting query
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf execute(boolean compile);

    /**
     * Set an XQuery function.
     *
     * @param localName the local name of the function's <code>QName</code>
     * @param fp        the implementation of the XQuery function
     */
    void setFunction(String localName, MinetraXQueryExtensionFunctionIf fp);

    /**
     * Set an XQuery function.
     *
     * @param namespace namespace the namespace of the function's <code>QName</code>
     * @param localName the local name of the function's <code>QName</code>
     * @param fp        the implementation of the XQuery function
     */
    void setFunction(String namespace, String localName, MinetraXQueryExtensionFunctionIf fp);


    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code>
     * @param sequence  the value of the external value
     */
    void setVariable(String localname, Iterator<?> sequence);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname the local name of the external variable's <code>QName</code>
     * @param sequence  the value of the external value
     */
    void setVariable(String namespace, String localname, Iterator<?> sequence);



    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code>
     * @param value     a Java Object representing the value of the external variable
     */
    void setVariable(String localname, Object value);

    /**
     * Set the value of an external variable.
     *
     * @param namespace    the namespace of the external variable's <code>QName</code>
     * @param localname    the local name of the external variable's <code>QName</code> object.
     * @param value a Java Object representing the value of the external variable
     */
    void setVariable(String namespace, String localname, Object value);

    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code> object
     * @param values    a Java Object array representing the sequence of the external variable
     */
    void setVariable(String localname, Object[] values);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code> object
     * @param values    a Java Object array representing the sequence of the external variable
     */
    void setVariable(String namespace, String localname, Object[] values);

    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code>
     * @param i   the value of the external variable, represented as an int
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String localname, int i);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code>
     * @param i         the value of the external variable, represented as an int
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String namespace, String localname, int i);

    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code> object.
     * @param b   the value of the external variable, represented as a boolean
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String localname, boolean b);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code>
     * @param b         the value of the external variable, represented as a boolean
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String namespace, String localname, boolean b);

    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code> object
     * @param d   the value of the external variable, represented as a double
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String localname, double d);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code>
     * @param d         the value of the external variable, represented as a double
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String namespace, String localname, double d);

    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code> object
     * @param f   the value of the external variable, represented as a float
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String localname, float f);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code>
     * @param f         the value of the external variable, represented as a float
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String namespace, String localname, float f);

    /**
     * Set the value of an external variable.
     *
     * @param localname the local name of the external variable's <code>QName</code> object
     * @param l   the value of the external variable, represented as a long
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String localname, long l);

    /**
     * Set the value of an external variable.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code>
     * @param l         the value of the external variable, represented as a long
     * @see #setVariable(String, String, Object)
     */
    void setVariable(String namespace, String localname, long l);

    /**
     * Determine if the local name and namespace of the external variable's <code>QName</code> object has a set value.
     *
     * @param qname the <code>QName</code> of the variable
     * @return <code>true</code> if the <code>QName</code> already has a value, <code>false</code> otherwise
     */
    boolean isVariableSet(String qname);

    /**
     * Determine if the local name and namespace of the external variable's <code>QName</code> object has a set value.
     *
     * @param namespace         the namespace of the external variable's <code>QName</code>
     * @param localname         the local name of the external variable's <code>QName</code>
     * @return <code>true</code> if the <code>QName</code> already has a value, <code>false</code> otherwise
     */
    boolean isVariableSet(String namespace, String localname);

    /**
     * Determine if the local and namespace of the external function's <code>QName</code> object are set.
     *
     * @param localname the local name of the function's <code>QName</code> object
     * @return <code>true</code> if the <code>QName</code> object is an external function and
     *         it has a value, <code>false</code> otherwise
     */
    boolean isFunctionSet(String localname);

    /**
     * Determine if the local and namespace of the external function's <code>QName</code> object are set.
     *
     * @param namespace         the namespace of the function's <code>QName</code>
     * @param localname         the local name of the function's <code>QName</code> object
     * @return <code>true</code> if the <code>QName</code> object is an external function and
     *         it has a value, <code>false</code> otherwise
     */
    boolean isFunctionSet(String namespace, String localname);

    /**
     * Set the creation document for this query
     *
     * @param doc doc
     */
    void setCreationDocument(MinetraDocumentIf doc);

    /**
     * Set the executor service used for the QueryEvaluator.

     * @param executor The new executor.
     */
    void setParallelExecution(Executor executor);

    /**
     * Set the minimum size new parallel task. You can play with this value in order to get the best performance with as less memory consumption as possible.
     * @param executor the executor used for parallel execution
     * @param minimumSizeNewParallelTask the minimum size of a new parallel task
     */
    void setParallelExecution(Executor executor, int minimumSizeNewParallelTask);
    

    /**
     * Switch the filter to filter document matched in the query.
     *
     * @param filter The filter implementation
     * @param side   the side to filter
     */
    void setDocumentFilter(MinetraXQueryFilterIf filter, int side);

    /**
     * Set thesaurus handler which contains the thesauri.
     *
     * @param handler the thesaurus interface implementation
     */
    void setThesaurusHandler(MinetraThesaurusHandlerIf handler);

    /**
     * Set highlighter for full-text. A highlighter is a user defined callback instance
     * to decide how library children get highlighted.
     *
     * @param function the highlighter function
     */
    void setHighlighter(MinetraXQueryExtensionFunctionIf function);

    /**
     * Set a object which will return the boost factors for scoring the given <code>MinetraLibraryChild</code> object.
     *
     * @param factor the <code>MinetraScoreBoostFactorIf</code> object that influences the score results
     */
    void setLibraryScoreBoostFactor(MinetraScoreBoostFactorIf factor);

    /**
     * Set a object which will return freshness parameters for weighted scoring of the given
     * <code>MinetraLibraryChild</code> object.
     *
     * @param boost the <code>MinetraWeightedFreshnessBoostIf</code> object that influences the score results of the
     *              <code>text-search()</code> function.
     */
    void setLibraryWeightedFreshnessBoost(MinetraWeightedFreshnessBoostIf boost);

    /**
     * Get a map of benchmark timings.
     *
     * @return the map of benchmark timings
     * @see #MINETRA_TIMER
     * @see #setOption(QName,String)
     */
    Map<String, Long> getTimings();

    /**
     * Set the debug stream used when {@link #MINETRA_OPTIMIZER_DEBUG} is on.
     *
     * @param stream the stream
     * @see #setOption(QName,String)
     * @deprecated use {@link #setDebugStream(QName, java.io.PrintWriter)} instead.
     */
    @Deprecated
    void setDebugStream(PrintStream stream);

    /**
     * Set the debug stream used when {@link #MINETRA_OPTIMIZER_DEBUG} or {@link #MINETRA_QUERYPLAN_DEBUG} is on.
     *
     * @param debugWriter the stream
     * @see #setOption(QName,String)
     */
    void setDebugStream(PrintWriter debugWriter);

    /**
     * Set one of {@link #MINETRA_OPTIMIZER_DEBUG}, {@link #MINETRA_QUERYPLAN_DEBUG}, {@link #MINETRA_PATHEXPR_DEBUG} or {@link #MINETRA_INDEX_DEBUG} debug stream.
     *
     * @param optionName one of defined debug streams
     * @param debugWriter the stream
     * @see #setOption(QName, String)
     */
    void setDebugStream(QName optionName, PrintWriter debugWriter);

    /**
     * Set an option that controls an XQuery internal.
     *
     * @param optionName  the option name, as a qualified name
     * @param optionValue the value of the option
     */
    void setOption(QName optionName, String optionValue);

    /**
     * Return the query plan of the compiled XQuery or XQuery Update expression as an XML node.
     *
     * @return The query plan
     */
    MinetraDocumentIf getQueryPlan();
}
