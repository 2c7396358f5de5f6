/*
 * Compiles an XQuery string once and keeps the compiled module together with a security policy, a
 * resolver and a map of extension functions keyed by QName. The execute and executeOn variants
 * fill in defaults and all end in evaluate, which runs the module with no variable bindings and
 * none of the per-run extras. createQuery builds QueryExecution objects that share the compiled
 * module, policy and resolver but get their own copy of the function map, so functions added to
 * one execution do not reach this object or its other executions. The object also reports the
 * external functions and variables, including those of imported modules, along with the options
 * and the query plan.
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
import com.minetra.xquery.context.FunctionDefinition;
import com.minetra.xquery.context.VariableDef;
import com.minetra.xquery.parser.FunctionSignature;
import com.minetra.xquery.parser.ModuleImportResolver;
import com.minetra.xquery.parser.QueryCompiler;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * 准备执行的 XQuery
 */
class PreparedXQuery implements MinetraPreparedQueryIf {
    protected final XQueryModule compiledQuery; // 编译后的 XQuery 查询语句
    protected XQueryResolverIf resolver; // 查询解析器
    protected MinetraXQueryPolicyIf policy; // XQuery 安全策略
    protected final HashMap<QName, MinetraXQueryExtensionFunctionIf> functions; // XQuery 扩展函数
    /**
     * Cleared at the start of every evaluation and handed to the compiled module, so getTimings in
     * QueryExecution reads only the timers from the latest run.
     */
    protected HashMap<String, QueryProfiler.Timer> timings = Maps.newHashMapWithExpectedSize(0);  // 标记计时的 Map 对象

    // 构造方法
    PreparedXQuery(String expr, MinetraSessionIf session, XQueryCompilerImpl.CompilerSettings settings) {
        // The root of the session's database becomes the node against which module imports are
        // resolved during compilation.
        this(expr, (DomNode) session.getDatabase().getRoot(), settings);
    }

    // 构造方法
    PreparedXQuery(String expr, DomNode context, XQueryCompilerImpl.CompilerSettings settings) {
        // 编译 XQuery 查询语句
        compiledQuery = QueryCompiler.compile(expr, new ModuleImportResolver(context, settings, false), settings);

        // 初始化（策略、解析器、函数）
        policy = settings.getSecurityPolicy();
        resolver = settings.getResolver();
        // The settings map is keyed by FunctionSignature, but this map is keyed only by QName, so
        // signatures that share a name collapse into one entry.
        functions = Maps.newHashMapWithExpectedSize(settings.getFunctions().size());
        for (Map.Entry<FunctionSignature, MinetraXQueryExtensionFunctionIf> fun : settings.getFunctions().entrySet()) {
            // Entries with a null implementation are skipped, and once a QName is present later
            // entries with the same name are ignored. For example, if two signatures both named f
            // appear, only the one the loop reaches first is kept.
            if (fun.getValue() != null && !functions.containsKey(fun.getKey().getQName())) {
                functions.put(fun.getKey().getQName(), fun.getValue());
            }
        }
    }

    // 构造方法
    PreparedXQuery(XQueryModule query, HashMap<QName, MinetraXQueryExtensionFunctionIf> functions, MinetraXQueryPolicyIf policy) {
        // The resolver is not set here and stays null unless the caller assigns it, as
        // QueryExecution's copying constructor does right after this call.
        this.compiledQuery = query;
        this.policy = policy;
        // Copying the map lets setFunction on the new object add or replace entries without
        // changing the source map.
        this.functions = copyFunctions(functions);
    }

    // 根据会话创建查询
    @Override
    public QueryExecution createQuery(MinetraSessionIf session) {
        // The execution gets a null context node, so queries that need a context item have none
        // unless executed with undefinedContextItem set.
        return new QueryExecution((Session) session, null, this);
    }

    // 根据指定的 MinetraNodeIf 上下文创建查询
    @Override
    public QueryExecution createQuery(MinetraNodeIf context) {
        // The session is taken from the node itself, and the node becomes the execution's fixed
        // context node.
        return new QueryExecution((Session) context.getSession(), context, this);
    }

    // Executes the PreparedXQuery with no undefined context item and no creation document.
    @Override
    public MinetraXQueryResultIf execute(MinetraSessionIf session) {
        return execute(session, false);
    }

    // Executes the PreparedXQuery with no creation document.
    @Override
    public MinetraXQueryResultIf execute(MinetraSessionIf session, boolean undefinedContextItem) {
        return execute(session, null, undefinedContextItem);
    }

    // Executes the PreparedXQuery with no undefined context item.
    @Override
    public MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf creationDoc) {
        return execute(session, creationDoc, false);
    }

    // Executes the PreparedXQuery with the given creation document and the given undefined context item.
    // 使用给定的创建文档和给定的未定义上下文项执行准备好的查询。
    @Override
    public MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf creationDoc, boolean undefinedContextItem) {
        // Runs with no context node, so the session alone determines what the query can reach.
        return evaluate((Session) session, null, (DomDocument) creationDoc, undefinedContextItem);
    }

    // Executes the XQuery on a given node.
    // 在给定的节点执行 XQuery 语句。
    @Override
    public MinetraXQueryResultIf executeOn(MinetraNodeIf node) {
        return executeOn(node, null);
    }

    // Executes the XQuery on a given node with the given creation document.
    // 在给定的节点执行 XQuery 语句。
    @Override
    public MinetraXQueryResultIf executeOn(MinetraNodeIf node, MinetraDocumentIf creationDoc) {
        DomNode domNode = (DomNode) node;
        // The session comes from the node, so the caller does not pass one. The context item is
        // always treated as defined on this path.
        return evaluate(domNode.getSession(), domNode, (DomDocument) creationDoc, false);
    }

    /**
     * 使用当前 XQuery 查询语句评估文档
     * @param session xhive会话
     * @param node 上下文节点
     * @param creationDoc 用于创建新节点的文档
     * @param undefinedContextItem 上下文项未定义时为 true，否则为 false
     * @return 返回查询结果
     */
    protected MinetraXQueryResultIf evaluate(Session session, DomNode node, DomDocument creationDoc, boolean undefinedContextItem) {
        // External variables cannot be bound at this level, so the module always gets an empty
        // map; only QueryExecution supplies bindings.
        Map<QName, List<?>> parameters = Collections.emptyMap(); // 参数映射列表
        timings.clear();

        // 评估文档
        return compiledQuery.evaluate(session, node, undefinedContextItem, parameters, functions, creationDoc, policy, null, 0, null, 0, null, null,
                null, null, timings, null, null, Collections.emptyMap(), resolver);
    }

    // 获取外部函数名称列表
    @Override
    public List<QName> getExternalFunctionNames() {
        // Materialises the module's external function definitions into a new list of their names,
        // so the caller can keep the list after the iterator is used up.
        return Lists.newArrayList(Iterators.transform(compiledQuery.getExternalFunctions(), new Function<FunctionDefinition, QName>() {
            @Override
            public QName apply(FunctionDefinition from) {
                return from.getName();
            }
        }));
    }

    // 获取外部变量名称列表
    @Override
    public List<QName> getExternalVariableNames() {
        ArrayList<QName> list = new ArrayList<QName>();
        // Walks the main module first and then each imported module depth-first. Names are not
        // deduplicated, so a module reached by two import paths contributes its names twice.
        collectVariables(compiledQuery, list);
        return list;
    }

    // 添加模块及其导入模块的外部变量
    private void collectVariables(XQueryModule xquery, List<QName> variables) {
        addModuleVariables(xquery, variables);
        for (XQueryModule module : xquery.getImportedModules()) {
            collectVariables(module, variables);
        }
    }

    // 添加模块自身声明的外部变量
    private void addModuleVariables(XQueryModule xquery, List<QName> variables) {
        for (VariableDef varPair : xquery.getDeclaredVariables()) {
            Variable variable = varPair.getVariable();
            // Only variables marked external are reported; variables the module defines itself are
            // skipped.
            if (variable.isExternal()) {
                variables.add(variable.getName());
            }
        }
    }

    // 设置安全策略（为 null 时使用默认策略）
    @Override
    public synchronized void setSecurityPolicy(MinetraXQueryPolicyIf newPolicy) {
        // A null policy does not clear the policy; it installs a new
        // DefaultMinetraXQueryPolicy(true).
        policy = (newPolicy == null) ? new DefaultMinetraXQueryPolicy(true) : newPolicy;
    }

    // 设置查询解析器
    @Override
    public void setResolver(XQueryResolverIf resolver) {
        this.resolver = resolver;
    }

    // 复制一份查询函数
    static HashMap<QName, MinetraXQueryExtensionFunctionIf> copyFunctions(HashMap<QName, MinetraXQueryExtensionFunctionIf> functions) {
        // HashMap.clone is shallow: the QName keys and function objects are shared, and only the
        // map structure is new. The cast is unchecked because clone returns Object.
        return (HashMap<QName, MinetraXQueryExtensionFunctionIf>) functions.clone();
    }

    // 获得只读的选项映射
    @Override
    public Map<QName, String> getOptions() {
        // This is a read-only view, not a copy, so later changes to the module's option map still
        // show through it.
        return Collections.unmodifiableMap(compiledQuery.getOptions());
    }

    // 创建 XML 文档描述查询执行计划
    @Override
    public Document getQueryPlan(DOMImplementation target) {
        // Creates a document with no namespace, root element or doctype, so the plan serialisation
        // supplies all of its content.
        Document queryPlan = target.createDocument(null, null, null);
        compiledQuery.serialize(queryPlan);
        return queryPlan;
    }

    // 判断编译之后的查询语句是否为更新查询
    @Override
    public boolean isUpdating() {
        // True when the compiled module reports that it modifies data.
        return compiledQuery.isModifying();
    }

}
