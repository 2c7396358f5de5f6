/*
 * Looks up nodes by one fixed name in an element name index, returning every node stored under
 * that key with no conditions, key ranges or key filtering.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraElementNameIndex;
import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Set;

import org.w3c.dom.Document;

final class InodeNameIndexLookup extends InodeIndexLookup {
    private final String key;

    InodeNameIndexLookup(final MinetraElementNameIndex nameIndex, final String key) {
        // Zero key parts and ascending order, because the inherited Lookup, conditions and key
        // scan are bypassed.
        super(nameIndex, false, 0, true);
        this.key = key;
    }

    /**
     * initialize is not called, so supportedKeys stays zero and no result conditions are built.
     */
    @Override
    InodeResult createInodeResult(final PathExprResultWithIndex result) {
        return new InodeNameIndexLookupResult(result);
    }

    private final class InodeNameIndexLookupResult extends InodeIndexLookup.InodeIndexLookupResult {
        /**
         * getNodesByKey runs when the result is created, not on the first request for a node.
         */
        private final DomMinetraNodeIteratorIf it = index.getNodesByKey(key);

        private InodeNameIndexLookupResult(final PathExprResultWithIndex result) {
            super(result);
        }

        @Override
        XQueryValueIf getNextNodeFromIndex() {
            return it.hasNext() ? it.next() : null;
        }
    }

    @Override
    org.w3c.dom.Element addIndexPlanCore(final Document document, final org.w3c.dom.Element parent) {
        org.w3c.dom.Element element = document.createElement("namelookup");
        element.setAttribute("name", key);
        parent.appendChild(element);
        return element;
    }

    @Override
    boolean matchesCompletePath() {
        return false;
    }

    @Override
    boolean mustBeElement() {
        return true;
    }
    
    /**
     * Reports no conjunction conditions, unlike the base class, which merges its own set with the
     * attached condition's.
     */
    @Override
    Set<Pnode> getConjunctionConditions() {
        return java.util.Collections.emptySet();
    }
}
