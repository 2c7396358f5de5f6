/*
 * Implements an updating function that moves nodes under a target element or document, optionally
 * before an anchor node. The call checks the target's kind, collects the source nodes and queues a
 * MoveModification. When that modification is applied, each source is detached from its current
 * parent and imported into the target's document if it belongs to another one. It is then inserted
 * before the anchor or appended at the end. When the target is a document, it is recorded for the
 * later document-element check.
 */
package com.minetra.xquery.updates;

import com.google.common.collect.Lists;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collection;

public class MoveFn extends DeterministicTypeCheckedFunction {
    /**
     * In the two-argument form, the second argument holds the sources. In the three-argument form,
     * the middle argument is the anchor and the third holds the sources.
     */
    private static final SequenceType[] SIGNATURE_2_ARGS = {
            SequenceType.NODE_ONE,
            SequenceType.NODE_STAR
    };

    private static final SequenceType[] SIGNATURE_3_ARGS = {
            SequenceType.NODE_ONE,
            SequenceType.nodeType((short) 502, (short) 3),
            SequenceType.NODE_STAR
    };

    @Override
    protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
        DomNode target = args[0].getNext().asNode();
        DomNode anchor = null;
        if (args.length == 3) {
            // The anchor argument may be empty; anchor then stays null and the sources are
            // appended instead.
            XQueryValueIf anchorVal = args[1].getNext();
            if (anchorVal != null) {
                anchor = anchorVal.asNode();
            }
        }

        if (target.getNodeType() != DomNode.DOCUMENT_NODE && target.getNodeType() != DomNode.ELEMENT_NODE) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Can only move into document and element nodes, but target is a " + target.getXQueryTypeName());
        }

        ArrayList<DomNode> sources = Lists.newArrayList();
        // The sources are at index 1 in the two-argument form and at index 2 in the three-argument
        // form.
        XQueryResult sourcesResult = args.length == 2 ? args[1] : args[2];
        for (XQueryValueIf value = sourcesResult.getNext(); value != null; value = sourcesResult.getNext()) {
            sources.add(value.asNode());
        }
        context.addModification(new MoveModification(target, anchor, sources), info);
        return new EmptyResult(info, context);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return argc == 2 ? SIGNATURE_2_ARGS : SIGNATURE_3_ARGS;
    }

    @Override
    public boolean checkNargs(int argc) {
        return argc == 2 || argc == 3;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    private static final class MoveModification extends Modification
    {
        private final DomNode target;
        private final ArrayList<DomNode> sources;
        private final DomNode anchor;

        private MoveModification(DomNode target, DomNode anchor, ArrayList<DomNode> sources) {
            this.target = target;
            this.anchor = anchor;
            this.sources = sources;
        }

        @Override
        Collection<?extends DomNode> affectedNodes() {
            // The sources are copied so that adding the target does not change the list stored in
            // the modification.
            ArrayList<DomNode> affected = Lists.newArrayList(sources);
            affected.add(target);
            return affected;
        }

        @Override
        void apply(Modifier.ModificationState modState) {
            DomDocument targetDoc = target.getOwnerDomDocument();
            for (DomNode node: sources) {
                DomNode newChild = node;
                DomNode parentNode = newChild.getParentNode();
                if (parentNode != null) {
                    // The value returned by removeChild replaces the original reference as the
                    // node to insert.
                    newChild = parentNode.removeChild(newChild);
                }
                // Nodes without an owner document are inserted as they are. For a node from
                // another document, the result of importNode is inserted instead of the node
                // itself.
                if (newChild.getOwnerDomDocument() != null && !newChild.getOwnerDomDocument().equals(targetDoc)) {
                    newChild = targetDoc.importNode(newChild, true);
                }
                if (anchor != null) {
                    // These insert variants let a document hold more than one document element for
                    // a while; that case is caught later through DOCUMENTS_NEED_ROOT_CHECKING.
                    target.insertBeforeAllowingDoubleDocElem(newChild, anchor);
                }
                else {
                    target.appendChildAllowingDoubleDocElem(newChild);
                }
                // The target document is recorded once for each source, which is harmless if the
                // state keeps sets.
                if (target.getNodeType() == DomNode.DOCUMENT_NODE) {
                    modState.put(Modifier.ModificationState.DOCUMENTS_NEED_ROOT_CHECKING, target);
                }
            }
        }

        @Override
        int getSortOrder() {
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
