/*
 * Base for path steps that take their nodes from a MinetraIndex: subclasses supply raw nodes
 * through getNextNodeFromIndex, and InodeIndexResult screens each one before it becomes a walk
 * top. Screening drops non-document nodes for two index types, checks the namebase when the caller
 * needs it or a condition is attached, and requires InodeCondition.isReadable. Conjunction
 * conditions are collected here and merged with those of the attached condition on request.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraIndex;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

abstract class InodeIndexProbeWithPlan extends InodeWithPlan {
    private final boolean filterNonDocumentNodes;
    final MinetraIndex index;

    InodeIndexProbeWithPlan(final MinetraIndex index) {
        this.index = index;
        int indexType = index.getType();
        // Only these two index types turn on the node filter in nextWalkTopFromThisInode.
        filterNonDocumentNodes = (indexType == 8 || indexType == 9);
    }

    private final Set<Pnode> conjunctionConditions = new HashSet<Pnode>();

    void addConjunctionCondition(Pnode conjuct) {
        this.conjunctionConditions.add(conjuct);
    }

    boolean mustBeElement() {
        return false;
    }

    /**
     * Returns a fresh set on each call, so callers can change it without touching this inode's own
     * set.
     */
    Set<Pnode> getConjunctionConditions() {
        Set<Pnode> ccs = new HashSet<Pnode>();
        ccs.addAll(conjunctionConditions);
        if (getCond() != null) {
            ccs.addAll(getCond().getConjunctionConditions());
        }
        return ccs;
    }

    /**
     * A result for an InodeIndex.
     */
     abstract class InodeIndexResult extends InodeResult {
        final PathExprResultWithIndex result;
        private final boolean returnBlobs;
        
        InodeIndexResult(PathExprResultWithIndex result) {
            super(result);
            this.result = result;
            this.returnBlobs = result.getPathExpr().returnBlobs();
        }
        
        /**
         * Keeps pulling from the index until a node passes every check or the index is exhausted,
         * so callers see only accepted nodes or null.
         */
        @Override
        final XQueryValueIf nextWalkTopFromThisInode(boolean needsNamebase) {
            for (;;) { //loop until a good node is found
                XQueryValueIf node = getNextNodeFromIndex();
                if (node == null) {
                    return null;
                }
                if (filterNonDocumentNodes && skipNonDocumentNode(node)) {
                    continue;
                }
                boolean allowed;
                // The namebase check is skipped only when the caller does not need it and no
                // condition is attached.
                if (!needsNamebase && getCond() == null) {
                    allowed = true;
                } else {
                    allowed = result.maybeDifferentNamebase(node);
                }
                if (allowed && InodeCondition.isReadable(node)) {
                    return node;
                }
            }
        }
        
        // keep document nodes, and blob nodes (type 203) when blobs are returned
        private boolean skipNonDocumentNode(XQueryValueIf node) {
            return node.getNodeType() != 9 && (!returnBlobs || node.getNodeType() != 203);
        }
        
        abstract  XQueryValueIf getNextNodeFromIndex();
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        visitor.addAttribute("index", index.getName());
        visitor.addAttribute("type", index.getType());
        if (((index.getOptions() & 0x10) != 0) || index.getImplementationType() == 3) {
            visitor.addAttribute("lookup", "server-side");
        } else {
            visitor.addAttribute("lookup", "client-side");
        }
    }

    @Override
    public String getElementName() {
        return "lookup";
    }

    /**
     * No-op by default; InodeIndexLookup overrides it to update the order instruction per key.
     */
    void enableOrderOptimization() {
    }

    @Override
    public final void printIndexPlan(PrintWriter out) {
        out.print("index(" + index.getName() + ')');
        InodeCondition cond = getCond();
        if (cond != null) {
            cond.printCondition(out);
        }
    }

}
