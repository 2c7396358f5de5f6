package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Base of index-backed path steps. It holds the index and the set of conjuncts this lookup
 * answers.
 */
abstract class IndexLookupBase extends AbstractPathStep {

    private final boolean filtersNodeType;
    final MinetraIndex index;

    IndexLookupBase(MinetraIndex index) {
        this.index = index;
        final int indexType = index.getType();
        // Only indexes of type 8 or 9 have their results filtered by node type in fetchNext.
        filtersNodeType = indexType == MinetraIndexIf.METADATA_VALUE_INDEX || indexType == MinetraIndexIf.METADATA_FULL_TEXT_INDEX;
    }

    private final Set<Pnode> conjuncts = new HashSet<Pnode>();

    void addConjunct(Pnode conjunct) {
        conjuncts.add(conjunct);
    }

    @Override
    boolean isElementOnly() {
        return false;
    }

    @Override
    Set<Pnode> getPnodes() {
        // Returns a fresh set on every call, so callers may change it without touching conjuncts.
        Set<Pnode> pnodes = new HashSet<Pnode>();
        pnodes.addAll(conjuncts);
        if (getCondition() != null)
            pnodes.addAll(getCondition().getPnodes());
        return pnodes;
    }

    /**
     * Reports the index and whether this lookup is done server or client-side,
     * depending on the flags of the index.
     */
    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        visitor.setAttribute("index", index.getName());
        visitor.setAttribute("type", index.getType());
        // The lookup is client-side unless option bit 0x10 is set or the implementation type is 3.
        if ((index.getOptions() & MinetraIndexIf.CONCURRENT) == 0 &&
                index.getImplementationType() != 3)
            visitor.setAttribute("lookup", "client-side");
        else
            visitor.setAttribute("lookup", "server-side");
    }

    @Override
    public String getElementName() {
        return "lookup";
    }

    /**
     * Sets collect keys flag on lookup, so that each matching key is reported. Does nothing by default.
     */
    void enableKeyCollection() {
    }

    @Override
    public final void print(PrintWriter out) {
        out.print("index(" + index.getName() + ')');
        FilterStep cond = getCondition();
        if (cond != null)
            cond.printPredicate(out);
    }

    abstract class BaseIterator extends StepResults {
        final IndexedPathExpr context;

        private final boolean filterAttributes;

        BaseIterator(IndexedPathExpr result) {
            super(result);
            context = result;
            filterAttributes = result.getPathExpr().returnsBlobs();
        }

        abstract XQueryValue nextNode();

        @Override
        final XQueryValue fetchNext(boolean needsNamebase) {
            // Nodes failing a check are skipped; the method returns null only when nextNode is
            // exhausted.
            for (XQueryValue node; (node = nextNode()) != null; ) {
                if (filtersNodeType && shouldSkip(node))
                    continue;
                // matchesCurrent is skipped when no namebase is needed and the condition is absent or
                // requires no name check. Otherwise matchesCurrent decides.
                boolean allowed = !needsNamebase && (getCondition() == null || !getCondition().requiresNameCheck()) || context.matchesCurrent(node);
                if (allowed && FilterStep.isAccessible(node))
                    return node;
            }
            return null;
        }

        /**
         * Skips all but document nodes, and attribute nodes when those are allowed.
         */
        private boolean shouldSkip(XQueryValue node) {
            return node.getNodeType() != Node.DOCUMENT_NODE && (!filterAttributes || node.getNodeType() != MinetraNodeIf.BLOB_NODE);
        }
    }

}
