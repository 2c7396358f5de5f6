/*
 * Gives callers the session of the transaction bound to the current thread and runs XQuery text
 * against it, compiling each distinct query once and caching the prepared form. The bound
 * transaction is looked up under the data source object, so it only finds a transaction bound
 * under that same object. Prepared queries are keyed by text plus external variable names,
 * compiled with the configured namespace bindings, and reused for later sessions through
 * createQuery.
 */
package com.minetra.spring;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.spring.interfaces.MinetraDataSourceIf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * API to access Thread bound Minetra session.
 * <code>
 * <pre>
 * MinetraSessionIf session = sessionAccess.getSession();
 * session.createDocument();
 * ...
 * </pre>
 * </code>
 */
public final class MinetraSessionAccess {

    private int queryCacheSize = 100;
    private final MinetraDataSourceIf dataSource;
    private Map<String, String> namespaceBindings;

    @Autowired
    public MinetraSessionAccess(MinetraDataSourceIf dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Can be set only once; a second call throws. The map is copied, so later changes to the
     * caller's map have no effect here.
     */
    public void setNamespaceBindings(Map<String, String> namespaceBindings) {
        if (this.namespaceBindings != null)
            throw new IllegalStateException("namespace bindings can only be configured once");

        this.namespaceBindings = Maps.newHashMap(namespaceBindings);
    }

    /**
     * Read by removeEldestEntry on every cache insertion, so a new value applies from the next
     * put, which evicts at most one entry.
     */
    public void setQueryCacheSize(int queryCacheSize) {
        this.queryCacheSize = queryCacheSize;
    }

    /**
     * Throws NoTransactionException when no transaction is bound, when the bound one is suspended,
     * or when its session stack is empty.
     */
    public MinetraSessionIf getSession() {
        MinetraTransactionManager.MinetraTransaction minetraTransaction = getMinetraTransaction();
        MinetraSessionIf session = minetraTransaction == null ? null : minetraTransaction.getActiveSession();
        if (session == null) {
            throw new NoTransactionException("No transaction available");
        }
        return session;
    }

    MinetraTransactionManager.MinetraTransaction getMinetraTransaction() {
        return (MinetraTransactionManager.MinetraTransaction) TransactionSynchronizationManager.getResource(dataSource);
    }

    /**
     * Access-ordered LinkedHashMap, so get and put both move an entry to the end; once an
     * insertion makes the size exceed queryCacheSize, the least recently used entry is dropped.
     * For example, with a size of 100, the 101st distinct query evicts the one untouched longest.
     */
    private final Map<QueryIdentifier, MinetraPreparedQueryIf> queryCache =
            Collections.synchronizedMap(new LinkedHashMap<QueryIdentifier, MinetraPreparedQueryIf>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<QueryIdentifier, MinetraPreparedQueryIf> eldest) {
                    return size() > queryCacheSize;
                }
            });

    /**
     * Simple raw XQuery query execution.
     * 
     * @param query the raw xquery text
     * @param parameters external variable bindings (null: no external variable)
     * @return minetra specific XQuery execution result {@link MinetraXQueryResultIf}
     */
    public MinetraXQueryResultIf query(String query, Map<String, ?> parameters) {
        if (query == null) {
            throw new NullPointerException("query");
        }
        // Only the parameter names are part of the cache key; the values are bound per execution
        // below.
        MinetraPreparedQueryIf preparedQuery = getQuery(query, parameters != null ? parameters.keySet() : null);
        // createQuery ties the cached prepared query to the current thread's session, which may
        // differ from the session it was compiled with.
        MinetraXQueryQueryIf xquery = preparedQuery.createQuery(getSession());
        if (parameters != null) {
            for (Map.Entry<String, ?> param : parameters.entrySet()) {
                xquery.setVariable(param.getKey(), param.getValue());
            }
        }
        return xquery.execute();
    }

    protected MinetraPreparedQueryIf getQuery(String queryText, Set<String> parameterNames) {
        QueryIdentifier identifier = new QueryIdentifier(queryText, parameterNames);
        MinetraPreparedQueryIf query = queryCache.get(identifier);
        if (query != null) {
            return query;
        }
        MinetraSessionIf session = getSession();
        MinetraXQueryCompilerIf compiler = getCompiler(session);
        // Each name is declared as an external variable through a QName with no namespace.
        if (parameterNames != null)
            for (String name : parameterNames) {
                compiler.addVariable(new QName(name));
            }
        // Compilation uses the current session's compiler, so a cache miss also needs a bound,
        // active transaction.
        query = compiler.prepareQuery(queryText);
        queryCache.put(identifier, query);
        return query;
    }

    protected MinetraXQueryCompilerIf getCompiler(MinetraSessionIf session) {
        final MinetraXQueryCompilerIf compiler = session.getXQueryCompiler();

        // Bindings are applied to each compiler obtained here, before getQuery adds variables and
        // prepares the query.
        if (this.namespaceBindings != null)
            for (Map.Entry<String, String> ns : namespaceBindings.entrySet()) {
                compiler.setNamespace(ns.getKey(), ns.getValue());
            }

        return compiler;
    }

    /**
     * Cache key made of the query text and the parameter names. Names are stored in the set's
     * iteration order and compared with Arrays.equals, so the same names iterated in a different
     * order give different keys. A null set and an empty set also differ, since a null array is
     * unequal to an empty one.
     */
    private static final class QueryIdentifier {
        private final String queryText;
        private final String[] arguments;

        private QueryIdentifier(final String queryText, final Set<String> parameterNames) {
            this.queryText = queryText;
            if (parameterNames != null) {
                arguments = new String[parameterNames.size()];
                Iterator<String> argNames = parameterNames.iterator();
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = argNames.next();
                }
            } else {
                arguments = null;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Arrays.hashCode of null is 0, which agrees with equals treating two null argument
            // arrays as equal.
            result = prime * result + Arrays.hashCode(arguments);
            result = prime * result + ((queryText == null) ? 0 : queryText.hashCode());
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
