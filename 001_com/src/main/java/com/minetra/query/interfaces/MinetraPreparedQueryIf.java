package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * An XQuery prepared for execution with bindings of variables and functions.
 *
 * @see MinetraXQueryQueryIf
 */
public interface MinetraPreparedQueryIf {
    /**
     * Interface fields are implicitly public static final. The value equals
     * MinetraXQueryQueryIf.XQUERY_LOCAL_NAMESPACE, the standard XQuery local-functions namespace.
     * Since MinetraXQueryQueryIf extends this interface, implementations see both names, and the two
     * strings must stay identical so either constant matches local functions.
     */
    final String XQUERY_LOCAL = "http://www.w3.org/2005/xquery-local-functions";

    /**
     * Evaluate this <code>MinetraPreparedQueryIf</code> against the given <code>session</code>.
     *
     * @param session the <code>session</code> to evaluate the query against
     * @return an <code>MinetraXQueryResultIf</code> containing the result of the
     *         query executed against the given <code>session</code>
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf execute(MinetraSessionIf session);

    /**
     * Evaluate this <code>MinetraPreparedQueryIf</code> against the given <code>session</code>.
     *
     * @param session the <code>session</code> to evaluate the query against
     * @param compile if the query should be compiled to XBIR
     * @return an <code>MinetraXQueryResultIf</code> containing the result of the
     *         query executed against the given <code>session</code>
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf execute(MinetraSessionIf session, boolean compile);

    /**
     * Evaluate this <code>MinetraPreparedQueryIf</code> against the given <code>session</code>.
     *
     * @param session the <code>session</code> to evaluate the query against
     * @param doc creation document
     * @return an <code>MinetraXQueryResultIf</code> containing the result of the
     *         query executed against the given <code>session</code>
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf doc);


    /**
     * Evaluate this <code>MinetraPreparedQueryIf</code> against the given <code>session</code>.
     *
     * @param session the <code>session</code> to evaluate the query against
     * @param doc used for creation of new XMLNodes
     * @param compile if the query should be compiled to XBIR
     * @return an <code>MinetraXQueryResultIf</code> containing the result of the
     *         query executed against the given <code>session</code>
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf doc, boolean compile);


    /**
     * Evaluate this <code>MinetraPreparedQueryIf</code> against <code>contextNode</code>.
     *
     * @param contextNode the context node (if related query) must exists in the same database
     * @return an <code>MinetraXQueryResultIf</code> containing the result of the
     *         query executed against the given <code>contextNode</code>
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf executeOn(MinetraNodeIf contextNode);


    /**
     * Evaluate this <code>MinetraPreparedQueryIf</code> against <code>contextNode</code>.
     *
     * @param contextNode the context node (if related query) must exists in the same database
     * @param doc created XML will be put here; if <code>contextNode</code> is alredy part of a document then that document is used instead
     * @return an <code>MinetraXQueryResultIf</code> containing the result of the
     *         query executed against the given <code>contextNode</code>
     * @see MinetraXQueryResultIf
     */
    MinetraXQueryResultIf executeOn(MinetraNodeIf contextNode, MinetraDocumentIf doc);


    /**
     * Returns a handler for executing this query. This is used for
     * on-the-fly modifications to the query (eg when the query is shared).
     *
     * @param session the <code>session</code> to execute the query against
     */
    MinetraXQueryQueryIf createQuery(com.minetra.core.interfaces.MinetraSessionIf session);

    /**
     * Returns a handler for executing this query. This is used for
     * on-the-fly modifications to the query (eg when the query is shared).
     *
     * @param contextNode the context node (if related query) must exists in the same database
     */
    MinetraXQueryQueryIf createQuery(MinetraNodeIf contextNode);

    /**
     * Get a list of the <code>QName</code> names of the external variables of the <code>MinetraPreparedQueryIf</code>
     *
     * @return the <code>QName</code>s of the external variables
     */
    List<QName> getExternalVariableNames();
    /**
     * Get a list of the <code>QName</code> names of the external functions of the <code>MinetraPreparedQueryIf</code>
     *
     * @return the <code>QName</code>s of the external functions
     */
    List<QName> getExternalFunctionNames();

    /**
     * Get the map with options of the <code>MinetraPreparedQueryIf</code>
     *
     * @return all options that where set
     */
    Map<QName, String> getOptions();

    /**
     * Sets the security policy for this query or update expression. Setting a policy here overrules
     * any policy set on the compiler.
     *
     * @param policy the security policy
     */
    void setSecurityPolicy(MinetraXQueryPolicyIf policy);

    /**
     * Sets the resolver for this query. Setting a resolver here overrules
     * any resolver set on the compiler.
     *
     * @param resolver the resolver
     */
    void setResolver(XQueryResolverIf resolver);

    /**
     * Returns the execution plan of this query as an XML structure. If <code>documentImplementation</code>
     * is not null, it is used to create XML nodes in. Otherwise, MineTra's implementation is used.
     *
     * @param documentImplementation the implementation to use, may be null
     * @return the execution plan of this query as an XML structure
     */
    Document getQueryPlan(DOMImplementation documentImplementation);

    /**
     * Gets if this query (or update expression) is an updating expression.
     *
     * @return if this query is an updating expression
     */
    boolean isUpdating();
}
