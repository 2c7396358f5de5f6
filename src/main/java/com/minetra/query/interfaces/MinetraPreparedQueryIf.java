package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Interface for a prepared query.
 *
 */
public interface MinetraPreparedQueryIf {
    
    /**
     * The namespace of the XQuery local functions.
     */
    public static final String XQUERY_LOCAL = "http://www.w3.org/2005/xquery-local-functions";

    /**
     * Construct a new query to be evaluable on the given session.
     *
     * @param session the session
     * @return the new query
     */
    public MinetraXQueryQueryIf createQuery(MinetraSessionIf session);

    /**
     * Construct a new query with the given context node.
     *
     * @param contextNode the context node of the query
     * @return the new query
     */
    public MinetraXQueryQueryIf createQuery(MinetraNodeIf contextNode);

    /**
     * Execute this query on the given session.
     *
     * @param session session to execute this query on
     * @return the result of the query
     */
    public MinetraXQueryResultIf execute(MinetraSessionIf session);

    /**
     * Execute this query on the given session.
     *
     * @param session session to execute this query on.
     * @param commit if <code>true</code> perform a commit at the end of the
     * execution.
     * @return the result of the query
     */
    public MinetraXQueryResultIf execute(MinetraSessionIf session, boolean commit);

    /**
     * Execute this query on the given session with the given document.
     *
     * @param session session to execute this query on
     * @param document the document
     * @return the result of the query
     */
    public MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf document);

    /**
     * Execute this query on the given session with the given document.
     *
     * @param session session to execute this query on.
     * @param document the document
     * @param commit if <code>true</code> perform a commit at the end of the
     * execution.
     * @return the result of the query
     */
    public MinetraXQueryResultIf execute(MinetraSessionIf session, MinetraDocumentIf document, boolean commit);

    /**
     * Execute this query on the given node.
     *
     * @param contextNode the node to execute this query on.
     * @return the result of the query
     */
    public MinetraXQueryResultIf executeOn(MinetraNodeIf contextNode);

    /**
     * Execute this query on the given node, with the given document.
     *
     * @param contextNode the node to execute this query on.
     * @param arguments the document
     * @return the result of the query
     */
    public MinetraXQueryResultIf executeOn(MinetraNodeIf contextNode, MinetraDocumentIf arguments);

    /**
     * Return the external variable names found in the module.
     *
     * @return A list of the names of the external variables of the query.
     */
    public List<QName> getExternalVariableNames();
    
    /**
     * Return the external function names found in the module.
     *
     * @return A list of the names of the external functions of the query.
     */
    public List<QName> getExternalFunctionNames();

    /**
     * Return the options defined.
     *
     * @return A Map with the options set in the query.
     */
    public Map<QName, String> getOptions();

    /**
     * Set the security policy to be used when executing this prepared query.
     *
     * @param policy the policy
     */
    public void setSecurityPolicy(MinetraXQueryPolicyIf policy);

    /**
     * Set the resolver to be used when executing this prepared query.
     *
     * @param resolver the resolver
     */
    public void setResolver(XQueryResolverIf resolver);

    /**
     * Build a query plan that shows how this query is executed.
     *
     * @param implementation implementation used to construct the plan tree.
     * @return the plan in XML
     */
    public org.w3c.dom.Document getQueryPlan(DOMImplementation implementation);

    /**
     * Return the parse configuration of this prepared query.
     * 
     * @return configuration object
     */
    public DOMConfiguration getParseConfiguration();

    /**
     * Indicates whether this query contains updates.
     *
     * @return true if the query can contain updates, false if not.
     */
    boolean isUpdating();

}
