/*
 * Runs XQuery against the session of the current Spring transaction and caches prepared queries.
 * getSession() finds the MinetraTransaction that MinetraTransactionManager binds under the data
 * source key. query() fetches or compiles a prepared query keyed by its text and parameter names,
 * creates a query on the current session, sets the variables and executes it. The cache is an
 * access-ordered LinkedHashMap bounded by queryCacheSize and wrapped as a synchronized map.
 * Namespace bindings are set at most once and applied to every compiler.
 */
package com.minetra.spring;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class MinetraSessionAccess {
	
	/**
	 * The maximum number of queries kept in the query cache
	 */
	private int queryCacheSize = 100;
	
	/**
	 * The source of xDB sessions
	 */
	private final MinetraDataSource dataSource;
	
	/**
	 * Namespace bindings applied to every query
	 */
	private Map<String, String> namespaceBindings;
	
	@Autowired	
	public MinetraSessionAccess(MinetraDataSource dataSource) {
		this.dataSource = dataSource;		
	}
	
	public void setNamespaceBindings(Map<String, String> namespaceBindings) {
		// A second call throws; the first call copies the map, so later changes to the caller's
		// map are not seen.
		if (this.namespaceBindings != null)
			throw new IllegalStateException("namespace bindings can only be configured once");
		this.namespaceBindings = Maps.newHashMap(namespaceBindings);
	}

	/**
	 * removeEldestEntry reads this field on every insertion, so a new size applies from the next
	 * put.
	 */
	public void setQueryCacheSize(int queryCacheSize) {
		this.queryCacheSize = queryCacheSize;
	}	
	
	/**
	 * The xDB session bound to the current transaction.
	 * 
	 * @return a connected xDB session
	 */
	public MinetraSessionIf getSession() {		
		// Same key as the one MinetraTransactionManager binds, the data source instance.
		MinetraTransactionManager.MinetraTransaction transaction = (MinetraTransactionManager.MinetraTransaction) TransactionSynchronizationManager.getResource(dataSource);
		// A missing transaction and a transaction without a session both lead to
		// IllegalTransactionStateException.
		MinetraSessionIf session = transaction != null ? transaction.getSession() : null;
		if (session == null)
			throw new IllegalTransactionStateException("no transaction bound");
		return session;		
	}
	
	/**
	 * With accessOrder true, each get() moves its entry to the end, so the eldest entry is the
	 * least recently used one. The cache is shared by all threads, and a query prepared with one
	 * session is later used with others.
	 */
	private final Map<QueryIdentifier, MinetraPreparedQueryIf> queryCache = Collections.synchronizedMap(new LinkedHashMap<QueryIdentifier, MinetraPreparedQueryIf>(16, 0.75f, true) {		
		@Override
		protected boolean removeEldestEntry(Map.Entry<QueryIdentifier, MinetraPreparedQueryIf> eldest) {
			// Checked after each put; returning true evicts the least recently used entry.
			return size() >= queryCacheSize;
		}		
	});
	
	public MinetraXQueryResultIf query(String query, Map<String, ?> parameters) {
		// A null query is rejected before any cache lookup or session access.
		if (query == null) throw new NullPointerException("query");
		// Parameter names are part of the key because the compiler declares them as variables; the
		// same text with different names is compiled separately.
		MinetraPreparedQueryIf preparedQuery = getQuery(query, parameters != null ? parameters.keySet() : null);
		// Fails with IllegalTransactionStateException when no transaction is bound, even on a
		// cache hit.
		MinetraXQueryQueryIf xquery = preparedQuery.createQuery(getSession());
		if (parameters != null) {
			for (Map.Entry<String, ?> param : parameters.entrySet())
				xquery.setVariable(param.getKey(), param.getValue());
		}
		return xquery.execute();
	}
		
	protected MinetraPreparedQueryIf getQuery(String queryText, Set<String> parameterNames) {
		QueryIdentifier identifier = new QueryIdentifier(queryText, parameterNames);
		MinetraPreparedQueryIf query = queryCache.get(identifier);
		if (query != null)
			return query;
		// Compiling needs a session, so a cache miss also requires a bound transaction.
		MinetraSessionIf session = getSession();
        MinetraXQueryCompilerIf compiler = getCompiler(session);        
        if (parameterNames != null) {
        	// Each parameter is declared as an external variable in no namespace, so setVariable()
        	// in query() can bind it by the same plain name.
        	for (String name : parameterNames)
        		compiler.addVariable(new QName(name));
        }
		query = compiler.prepareQuery(queryText);
		queryCache.put(identifier, query);
		return query;
	}
	
	/**
	 * Returns the query compiler setup with the namespace bindings
	 * 
	 * @param session
	 *            The session to use
	 * @return the configured query compiler
	 */
	protected MinetraXQueryCompilerIf getCompiler(MinetraSessionIf session) {
		MinetraXQueryCompilerIf compiler = session.getXQueryCompiler();
		// Stays null until setNamespaceBindings() is called, in which case no prefixes are set.
		if (namespaceBindings != null) {
			for (Map.Entry<String, String> ns : namespaceBindings.entrySet())
				compiler.setNamespace(ns.getKey(), ns.getValue());
		}
		return compiler;
	}
	
	/**
	 * Cache key made of the query text and the parameter names, in the order the caller's set
	 * iterates them.
	 */
	private static final class QueryIdentifier {
		
		private final String queryText;
		private final String[] arguments;
		
		/**
		 * Names are copied in iterator order, so the same names in a different iteration order
		 * give a different key. A null set stays a null array, which differs from an empty one:
		 * Arrays.hashCode gives 0 for null and 1 for an empty array, and Arrays.equals(null,
		 * empty) is false.
		 */
		private QueryIdentifier(String queryText, Set<String> parameterNames) {
			this.queryText = queryText;
			if (parameterNames != null) {
				arguments = new String[parameterNames.size()];
				Iterator<String> argNames = parameterNames.iterator();
				for (int i = 0; i < arguments.length; i++)
					arguments[i] = argNames.next();				
			}
			else arguments = null;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ Arrays.hashCode(arguments);
			result = prime * result
					+ ((queryText == null) ? 0 : queryText.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			QueryIdentifier other = (QueryIdentifier) obj;
			// Compares element by element, so the order of the names matters.
			if (!Arrays.equals(arguments, other.arguments))
				return false;
			if (queryText == null) {
				if (other.queryText != null)
					return false;
			} else if (!queryText.equals(other.queryText))
				return false;
			return true;
		}

	}
	
}
