/*
 * Walks the element-name index once, in index order, yielding the nodes stored under a single
 * name. It reuses LookupIterator only as a base type: its iterator overrides nextNode, so it never
 * builds bounds, applies conditions, logs a lookup or opens more than one cursor.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.ElementNameIndex;
import com.minetra.dom.NodeCursor;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Step that implements a name lookup, i.e. a lookup of elements with a certain name.
 */
final class NameLookup extends IndexLookup {

    private final String key;

    NameLookup(ElementNameIndex nameIndex, String key) {
        // Uses zero index keys and ascending order; the bounds built by the base iterator stay an
        // empty list that is never read.
        super(nameIndex, false, 0, true);
        this.key = key;
    }

    @Override
    StepResults createResults(IndexedPathExpr result) {
        return new NameIterator(result);
    }

    private final class NameIterator extends LookupIterator {
        private final NodeCursor nameIterator;

        private NameIterator(IndexedPathExpr result) {
            super(result);
            // The name's node cursor is opened when the iterator is built, before any node is
            // requested.
            this.nameIterator = index.nodesFor(key);
        }

        @Override
        XQueryValue nextNode() {
            // it's really that simple...
            if (nameIterator.hasNext())
                return nameIterator.next();
            return null;
        }
    }

    @Override
    Element buildElement(Document document, Element parent) {
        Element element = document.createElement("namelookup");
        element.setAttribute("name", key);
        parent.appendChild(element);
        return element;
    }

    @Override
    boolean matchesCompletePath() {
        // Never: name matches alone are not taken as the exact result.
        return false;
    }

    @Override
    boolean isElementOnly() {
        // Unlike the base class, this lookup reports element nodes only.
        return true;
    }

    @Override
    Set<Pnode> getPnodes() {
        return Collections.emptySet();
    }

}
