/*
 * Provides an updating function that takes a target, an optional anchor and a sequence of nodes,
 * and queues moving those nodes under a document or element target. invoke checks the target kind,
 * collects the nodes into a list, registers an InsertModification with the query context and
 * returns an empty result. When the modification is applied, each node is detached from any
 * current parent and imported if it belongs to another document. It is then inserted before the
 * anchor or at the end. Document targets are recorded for the later check that at most one element
 * child remains.
 */
package com.minetra.xquery.updates;

import com.google.common.collect.Lists;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * Queues an insertion of nodes as children of a target. The tree is changed only when the queued
 * modification is applied, not during this call.
 */
public class MoveFunction extends com.minetra.xquery.functions.ArgumentCheckedFunction {

    /**
     * The two-argument form takes one target node and any number of nodes.
     */
    private static final SequenceType[] twoArgSignature = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.NODE_STAR};
    /**
     * The three-argument form puts the anchor between the target and the nodes.
     */
    private static final SequenceType[] threeArgSignature = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.nodeType(XQueryValueIf.NODE, (short) 3), SequenceType.NODE_STAR};

    @Override
    protected ResultSequence invoke(final ExprInfo exprInfo, final QueryContext2 queryContext, boolean reverseAxis, final ResultSequence[] argResults) {
        // Only the first item of the target argument is read.
        DomNode target = argResults[0].nextItem().getDomNode();
        final ResultSequence nodes;
        DomNode anchor = null;
        if (argResults.length == 3) {
            // In the three-argument form the second argument is the anchor. If it is empty, the
            // anchor stays null and the nodes are appended after the last child.
            XQueryValue next = argResults[1].nextItem();
            if (next != null) {
                anchor = next.getDomNode();
            }
            nodes = argResults[2];
        } else {
            nodes = argResults[1];
        }
        // only document (9) and element (1) nodes can receive children
        if (target.getNodeType() != Node.DOCUMENT_NODE && target.getNodeType() != Node.ELEMENT_NODE) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Can only move into document and element nodes, but target is a " + target.getXQueryTypeName());
        }
        // The sources are copied into a list here, so the modification keeps a fixed set of nodes.
        ArrayList<DomNode> domNodes = Lists.newArrayList();
        // Reads until nextItem returns null. An empty node sequence gives an empty list, and the
        // modification then inserts nothing.
        for (XQueryValue xQueryValue = nodes.nextItem(); xQueryValue != null; xQueryValue = nodes.nextItem()) {
            domNodes.add(xQueryValue.getDomNode());
        }
        // A null anchor makes apply append the nodes.
        queryContext.addModification(new InsertModification(target, anchor, domNodes), exprInfo);
        return new EmptyResult(exprInfo, queryContext);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public SequenceType[] getSignatures(int length) {
        // Any length other than 2 gets the three-argument signature, and acceptsArgCount limits
        // lengths to 2 or 3.
        return length == 2 ? twoArgSignature : threeArgSignature;
    }

    @Override
    public boolean acceptsArgCount(int length) {
        return length == 2 || length == 3;
    }

    @Override
    public SequenceType getResultType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    private static final class InsertModification extends Modification {
        private final DomNode target;
        private final ArrayList<DomNode> sources;
        private final DomNode anchor;

        private InsertModification(DomNode target, DomNode anchor, ArrayList<DomNode> sources) {
            this.target = target;
            this.anchor = anchor;
            this.sources = sources;
        }

        @Override
        Collection<? extends DomNode> getAffectedNodes() {
            // This copies the sources, so adding the target does not change the list that apply()
            // walks.
            ArrayList<DomNode> affected = Lists.newArrayList(sources);
            // The target comes last, so the permission check in applyModifications covers it as
            // well as every source.
            affected.add(target);
            return affected;
        }

        @Override
        void apply(com.minetra.xquery.updates.ModificationTracker.ModificationState modState) {
            // The target's owner document is looked up once and used for all sources.
            DomDocument targetDoc = target.getOwnerDomDocument();
            for (DomNode source : sources) {
                DomNode newChild = source;
                DomNode parentNode = newChild.getParentNode();
                // detach the node from its current parent
                if (parentNode != null) {
                    // A source that already has a parent is moved, not copied. The node returned
                    // by removeChildNode is the one that gets inserted.
                    newChild = parentNode.removeChild(newChild);
                }
                // A node from another document is deep-imported into the target's document. A node
                // with no document skips the import.
                if (newChild.getOwnerDomDocument() != null && !newChild.getOwnerDomDocument().equals(targetDoc)) {
                    // The imported copy is inserted, not the detached node.
                    newChild = targetDoc.importNode(newChild, true);
                }
                // Every source goes before the same anchor, so the sources keep their order:
                // inserting A, B before X gives A B X.
                if (anchor != null) {
                    target.insertBefore(newChild, anchor);
                } else {
                    target.appendChild(newChild);
                }
                // A change is registered only for document targets; inserting into an element
                // registers nothing here.
                if (target.getNodeType() == Node.DOCUMENT_NODE) {
                    // The literal 4 equals ModificationState.DOCUMENTS_NEED_ROOT_CHECKING, so
                    // checkModState later rejects a document left with two element children.
                    // Registering the same target again for each further source only returns true.
                    modState.registerChange(4, target);
                }
            }
        }

        @Override
        int getPriority() {
            return 5;
        }

        @Override
        boolean isDeleting() {
            return true;
        }

        @Override
        boolean isUpdating() {
            return true;
        }
    }
}
