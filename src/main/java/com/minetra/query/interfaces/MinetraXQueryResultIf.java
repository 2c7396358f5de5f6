package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * The result of an executed XQuery, which is an iterator over a sequence of the
 * results of the executed query.
 *
 * @see MinetraXQueryQueryIf
 */
public interface MinetraXQueryResultIf extends IterableIterator<MinetraXQueryValueIf> {
    /**
     * Return a query plan of the expression as an XML node.
     *
     * @return The query plan
     */
    MinetraDocumentIf getQueryPlan();

    /**
     * Return a query plan of the expression as an XML node, created with the implementation
     * given by <code>documentImplementation</code>.
     *
     * @param documentImplementation The implementation being used
     * @return The query plan
     */
    Document getQueryPlan(DOMImplementation documentImplementation);

    /**
     * Closes this query result and releases all held resources.
     */
    void close();
}
