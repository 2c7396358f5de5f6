/*
 * Holds everything one run of a query needs: variable bindings keyed by QName, option settings,
 * parallel execution, document filtering, thesaurus, highlighting and scoring hooks, debug writers
 * and a creation document. Every execute call passes all of this state to the compiled module's
 * evaluate. An instance is built either from a query string, which compiles a new module, or from
 * a PreparedXQuery, whose module it shares while taking a copy of the function map. All
 * setVariable overloads end up storing an unmodifiable list per QName, so every binding is a
 * sequence. Setters only record values; conflicts are checked when evaluation starts.
 */
package com.minetra.xquery;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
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

public class QueryExecution extends PreparedXQuery implements MinetraXQueryQueryIf {
    /**
     * Each binding is a sequence. A single value is stored as a one-item list, and setting the
     * same QName again replaces the earlier binding.
     */
    private final Map<QName, List<?>> variables = Maps.newHashMap();
    /**
     * Holds at most one string value per setting type; setOption overwrites any earlier value for
     * the same type.
     */
    private final Map<Settings.Type, String> settingsByType = Maps.newEnumMap(Settings.Type.class);

    private final Session session;

    /**
     * Null when the execution was created from a session alone; execute then runs without a
     * context node.
     */
    private final DomNode contextNode;

    private Executor executor;
    /**
     * Changed only by setParallelExecution with an explicit size, which requires a value greater
     * than 2.
     */
    private int queueSize = 100;
    private MinetraXQueryFilterIf documentFilter;
    private MinetraThesaurusHandlerIf thesaurusHandler;
    private MinetraXQueryExtensionFunctionIf highlighter;
    private MinetraScoreBoostFactorIf scoreBoostFactor;
    private MinetraWeightedFreshnessBoostIf freshnessBoost;
    private int filterSizeHint;
    /**
     * Not set by the copying constructor, so it stays null until setCreationDocument is called.
     */
    private DomDocument creationDocument;
    private PrintWriter debugWriter;
    /**
     * Holds separate writers keyed by QName, alongside the single general debugWriter.
     */
    private final Map<QName, PrintWriter> debugWriters = Maps.newHashMap();

    /**
     * Compiles with default settings and then binds each parameter through the Object overload of
     * setVariable, so array and iterator values become multi-item sequences. A null params array
     * binds nothing.
     */
    @Deprecated
    public QueryExecution(String expr, DomNode contextNode, MinetraXQueryParam[] params, DomDocument doc) {
        this(expr, contextNode, doc, new XQueryCompilerImpl.CompilerSettings());

        if (params != null) {
            for (MinetraXQueryParam param : params) {
                setVariable(param.getUri(), param.getLocalName(), param.getSequence());
            }
        }
    }

    /**
     * No creation document is given; the policy is applied through the compiler settings used to
     * compile the query.
     */
    public QueryExecution(DomNode domNode, String query, MinetraXQueryPolicyIf policy) {
        this(query, domNode, null, new XQueryCompilerImpl.CompilerSettings(policy));
    }

    /**
     * @param expr 要解析的 XQuery 查询语句
     * @param contextNode 执行查询时使用的上下文节点
     * @param doc 存放临时节点的文档
     * @param settings 编译查询设置参数
     */
    private QueryExecution(String expr, DomNode contextNode, DomDocument doc, XQueryCompilerImpl.CompilerSettings settings) {
        super(expr, contextNode, settings); // 初始化编译查询语句
        this.contextNode = contextNode;
        // The context node must be non-null here, because the session is read from it.
        session = contextNode.getSession();
        resolver = settings.getResolver();
        creationDocument = doc;
    }

    QueryExecution(Session session, MinetraNodeIf context, PreparedXQuery parent) {
        // Shares the parent's compiled module and policy, while the function map is cloned by the
        // base constructor. Variables, options and timings start empty for each execution.
        super(parent.compiledQuery, parent.functions, parent.policy);
        contextNode = (DomNode) context;
        this.session = session;
        // Copied by hand because the base constructor used here does not set a resolver.
        resolver = parent.resolver;
    }

    // Evaluates this query on the current context node and returns the resulting sequence.
    @Override
    public MinetraXQueryResultIf execute() {
        return execute(false);
    }

    // Evaluates this query on the current context node with the current creation document and the given undefined context item.
    @Override
    public MinetraXQueryResultIf execute(boolean undefinedContextItem) {
        // Uses the session, context node and creation document stored in this object rather than
        // parameters, so earlier setter calls take effect.
        return evaluate(session, contextNode, creationDocument, undefinedContextItem);
    }

    /**
     * 使用给定的会话、上下文节点、创建文档和未定义上下文项执行查询。
     * @param aSession minetra 会话
     * @param node 上下文节点
     * @param aCreationDoc 创建文档
     * @param undefinedContextItem 上下文项是否未定义
     * @return 返回查询结果
     */
    @Override
    protected MinetraXQueryResultIf evaluate(Session aSession, DomNode node, DomDocument aCreationDoc, boolean undefinedContextItem) {
        // Timers are reset before the option check, so a rejected run also leaves getTimings
        // empty.
        timings.clear(); // 清除旧时间

        // 检查选项
        if ((scoreBoostFactor != null) && (freshnessBoost != null)) {
            // A score boost factor and a weighted freshness boost cannot be combined. If both
            // setters have been given non-null values, evaluation fails before the module runs,
            // and one must be set back to null.
            throw new MinetraException(9900, "only factor scheme or weighted freshness scheme could be applied, not both");
        }

        // Passes every per-execution setting to the module in one call; fields never set are
        // passed as null, or as the default queue size of 100.
        return compiledQuery.evaluate(aSession, node, undefinedContextItem, variables, functions, aCreationDoc, policy, executor, queueSize, documentFilter,
                filterSizeHint, thesaurusHandler, highlighter, scoreBoostFactor, freshnessBoost, timings, settingsByType, debugWriter, debugWriters, resolver);
    }

    // 设置创建文档
    @Override
    public void setCreationDocument(MinetraDocumentIf doc) {
        creationDocument = (DomDocument) doc;
    }

    // 获取对当前会话的引用
    @Override
    public MinetraSessionIf getSession() {
        return session;
    }

    // 设置无命名空间的变量
    @Override
    public void setVariable(String localname, boolean value) {
        // A null namespace URI makes the QName constructor use the empty namespace, so
        // setVariable("x", 1) and isVariableSet("x") refer to the same key.
        setVariable(null, localname, value);
    }

    @Override
    public void setVariable(String localname, double value) {
        setVariable(null, localname, value);
    }

    @Override
    public void setVariable(String localname, float value) {
        setVariable(null, localname, value);
    }

    @Override
    public void setVariable(String localname, int value) {
        setVariable(null, localname, value);
    }

    @Override
    public void setVariable(String localname, Iterator<?> sequence) {
        setVariable(null, localname, sequence);
    }

    @Override
    public void setVariable(String localname, long value) {
        setVariable(null, localname, value);
    }

    @Override
    public void setVariable(String localname, Object value) {
        setVariable(null, localname, value);
    }

    @Override
    public void setVariable(String localname, Object[] sequence) {
        setVariable(null, localname, sequence);
    }

    // 设置带命名空间的变量
    @Override
    public void setVariable(String uri, String localname, boolean value) {
        // Primitives are boxed and sent through the Object overload, which stores them as one-item
        // sequences.
        setVariable(uri, localname, Boolean.valueOf(value));
    }

    @Override
    public void setVariable(String uri, String localname, double value) {
        setVariable(uri, localname, Double.valueOf(value));
    }

    @Override
    public void setVariable(String uri, String localname, float value) {
        setVariable(uri, localname, Float.valueOf(value));
    }

    @Override
    public void setVariable(String uri, String localname, int value) {
        setVariable(uri, localname, Integer.valueOf(value));
    }

    @Override
    public void setVariable(String uri, String localname, Iterator<?> sequence) {
        // The iterator is read to the end at once and the items are copied, so it is exhausted
        // afterwards. An empty iterator still creates a binding to the empty sequence, and
        // isVariableSet then returns true.
        List<Object> list = new ArrayList<>();
        while (sequence.hasNext()) {
            list.add(sequence.next());
        }
        variables.put(new QName(uri, localname), Collections.unmodifiableList(list));
    }

    @Override
    public void setVariable(String uri, String localname, long value) {
        setVariable(uri, localname, Long.valueOf(value));
    }

    @Override
    public void setVariable(String uri, String localname, Object value) {
        // Arrays and iterators are spread into multi-item sequences; anything else, including a
        // List or null, becomes a single item. For example, an Object[] of three strings gives a
        // three-item binding, while a List of three strings gives one item.
        if (value instanceof Object[])
            setVariable(uri, localname, (Object[]) value);
        else if (value instanceof Iterator)
            setVariable(uri, localname, (Iterator<?>) value);
        else
            variables.put(new QName(uri, localname), Collections.singletonList(value));
    }

    @Override
    public void setVariable(String uri, String localname, Object[] sequence) {
        // Arrays.asList returns a view backed by the caller's array, so later writes to its
        // elements show in the binding; the unmodifiable wrapper only blocks changes made through
        // the list.
        variables.put(new QName(uri, localname), Collections.unmodifiableList(Arrays.asList(sequence)));
    }

    // 设置并行查询参数
    @Override
    public void setParallelExecution(Executor executor) {
        // Keeps the current queue size, which is 100 unless an earlier call changed it.
        this.executor = executor;
    }

    @Override
    public void setParallelExecution(Executor executor, int maxQS) {
        // The check comes before any assignment, so a rejected size such as 2 leaves both the
        // executor and the queue size unchanged, while 3 is accepted.
        if (maxQS <= 2) {
            throw new IllegalArgumentException("the queue size must be greater than 2");
        }
        this.executor = executor;
        queueSize = maxQS;
    }

    @Override
    public void setDocumentFilter(MinetraXQueryFilterIf filter, int sizeHint) {
        documentFilter = filter;
        filterSizeHint = sizeHint;
    }

    @Override
    public void setThesaurusHandler(MinetraThesaurusHandlerIf thesaurusHandler) {
        this.thesaurusHandler = thesaurusHandler;
    }

    @Override
    public void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter) {
        this.highlighter = highlighter;
    }

    /**
     * This setter and the freshness one are checked against each other only when execute runs.
     */
    @Override
    public void setLibraryScoreBoostFactor(MinetraScoreBoostFactorIf bFactor) {
        scoreBoostFactor = bFactor;
    }

    @Override
    public void setLibraryWeightedFreshnessBoost(MinetraWeightedFreshnessBoostIf freshnessBoost) {
        this.freshnessBoost = freshnessBoost;
    }

    // 获取查询计时
    @Override
    public Map<String, Long> getTimings() {
        // Returns a new map of elapsed times read from each timer at the moment of the call, so
        // later runs do not change it.
        HashMap<String, Long> times = new HashMap<>(timings.size());

        for (Map.Entry<String, QueryProfiler.Timer> entry : timings.entrySet()) {
            times.put(entry.getKey(), entry.getValue().getTime());
        }

        return times;
    }

    @Override
    public boolean isVariableSet(String localname) {
        // Looks the name up in the empty namespace, matching bindings made by the overloads
        // without a URI.
        return variables.containsKey(new QName(null, localname));
    }

    @Override
    public boolean isVariableSet(String uri, String localname) {
        return variables.containsKey(new QName(uri, localname));
    }

    // 设置查询选项值
    @Override
    public void setOption(QName name, String value) {
        // Only names that Settings recognises are accepted. The value is stored as a string for
        // its setting type, and names mapping to the same type overwrite each other.
        Settings.Type sType = Settings.typeFor(name);
        if (sType == null) {
            throw new IllegalArgumentException("unknown setting " + name);
        }

        settingsByType.put(sType, value);
    }

    // 设置调试流
    @Override
    public void setDebugStream(PrintStream debug) {
        // Wraps the stream in an auto-flushing PrintWriter. Because OutputStreamWriter is created
        // without a charset, output uses the platform default encoding.
        setDebugStream(new PrintWriter(new OutputStreamWriter(debug), true));
    }

    // 设置调试流，写入输出流
    @Override
    public void setDebugStream(PrintWriter debug) {
        debugWriter = debug;
    }

    // 设置调试流，自定义写入输出流
    @Override
    public void setDebugStream(QName name, PrintWriter debug) {
        // A second call with the same QName replaces the earlier writer.
        debugWriters.put(name, debug);
    }

    // 设置函数（函数放在 local 命名空间中）
    @Override
    public void setFunction(String localname, MinetraXQueryExtensionFunctionIf function) {
        // Registers the function in the XQuery local-functions namespace with prefix local. QName
        // equality ignores the prefix, so lookups by URI and local name find it.
        functions.put(new QName("http://www.w3.org/2005/xquery-local-functions", localname, "local"), function);
    }

    // 设置函数
    @Override
    public void setFunction(String uri, String localname, MinetraXQueryExtensionFunctionIf function) {
        // Writes into this execution's own function map, so the PreparedXQuery it came from is
        // unaffected.
        functions.put(new QName(uri, localname), function);
    }

    @Override
    public boolean isFunctionSet(String localname) {
        // The name is looked up in the local-functions namespace, as setFunction(localname, ...) uses.
        return isFunctionSet(XQUERY_LOCAL_NAMESPACE, localname);
    }

    @Override
    public boolean isFunctionSet(String uri, String localname) {
        // Matches on namespace URI and local name only, not on any prefix.
        return functions.containsKey(new QName(uri, localname));
    }

    // 以临时文档形式获取查询计划
    @Override
    public MinetraDocumentIf getQueryPlan() {
        // The plan is written into a temporary document created by this execution's session.
        DomDocument queryPlan = session.createTemporaryDocument();
        compiledQuery.serialize(queryPlan);
        return queryPlan;
    }

}
