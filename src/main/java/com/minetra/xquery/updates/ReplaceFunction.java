/*
 * Provides the two-argument replace function and the ReplaceModification it shares with
 * ReplaceExpr. invoke rejects document and fragment targets and finds the target's parent or owner
 * element. It then copies the node-sequence argument into content for the target's document and
 * queues a modification. When applied, the modification registers the target, places each content
 * node, removes the target, and checks that a document parent keeps at most one element child. An
 * attribute target accepts only attribute content, other targets accept only non-attribute
 * content, and duplicate attribute names in the content raise errors during apply.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.ElementConstructor;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class ReplaceFunction extends com.minetra.xquery.functions.ArgumentCheckedFunction {

    private static final SequenceType[] signature = new SequenceType[]{SequenceType.NODE_ONE,
            SequenceType.NODE_STAR};

    @Override
    public ResultSequence invoke(ExprInfo exprInfo, QueryContext2 queryContext, boolean reverseAxis, ResultSequence[] argResults) {
        DomNode target = argResults[0].nextItem().getDomNode();
        DomNode parent = null;
        // Document and fragment targets raise XPTY0004 here, while ReplaceExpr raises XUTY0008 for
        // the same case.
        if (target.getNodeType() == Node.DOCUMENT_NODE || target.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            // can not replace document root node
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "Cannot replace a document node");
        } else if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
            parent = ((DomAttr) target).getOwnerElement();
        } else {
            parent = target.getParentNode();
        }
        if (parent == null) {
            throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "The target node of a replace expression does not have a parent property");
        }
        XQueryValue replacement = null;
        ArrayList<DomNode> contents = new ArrayList<>();
        // Unlike ReplaceExpr, this does not switch the static context's creation document; the
        // target's document is given only to the content iterator.
        ResultSequence contentRes = new ElementConstructor.ContentIterator(queryContext, argResults[1], target.getOwnerDomDocument(), true, true);
        for (replacement = contentRes.nextItem(); replacement != null; replacement = contentRes.nextItem()) {
            contents.add(replacement.getDomNode());
        }

        queryContext.addModification(new ReplaceModification(exprInfo, parent, target, contents), exprInfo);
        return new EmptyResult(exprInfo, queryContext);
    }

    @Override
    public SequenceType[] getSignatures(int length) {
        return signature;
    }

    @Override
    public boolean acceptsArgCount(int length) {
        return length == 2;
    }

    @Override
    public SequenceType getResultType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    static class ReplaceModification extends Modification {
        /**
         * Receives the content: the owner element for an attribute target, otherwise the target's
         * parent node, fixed when the modification is built.
         */
        private final DomNode parent;
        private final DomNode target;
        /**
         * Replacement nodes in sequence order; when the list is empty, apply only removes the
         * target.
         */
        private final ArrayList<DomNode> contents;
        private final XQueryStackTraceElement info;

        ReplaceModification(XQueryStackTraceElement info, DomNode parent, DomNode target, ArrayList<DomNode> contents) {
            this.info = info;
            this.parent = parent;
            this.target = target;
            this.contents = contents;
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            return Collections.singleton(target);
        }

        @Override
        public void apply(ModificationTracker.ModificationState modState) {
            // Registering first means a second replacement of the same target fails with XUDY0016
            // before any node is moved.
            if (modState.registerChange(1, target)) {
                throw new MinetraXQueryErrorException(info, "XUDY0016", "Duplicate replace of node " + target);
            }
            // Counts the element children a document parent ends with. It starts at 1 when a root
            // element exists, adds one per inserted element, and subtracts one if the removed
            // target is an element. Replacing the root with two elements gives 1 + 2 - 1 = 2,
            // which fails the final check.
            long elemCount = 0;
            if (parent.getNodeType() == Node.DOCUMENT_NODE) {
                DomNode rootElem = ((DomDocument) parent).getDocumentElement();
                if (rootElem != null) {
                    elemCount = 1;
                }
            }
            // The target's kind decides the allowed content: an attribute target takes only
            // attributes (otherwise XUTY0011), and any other target takes no attributes (otherwise
            // XUTY0010).
            boolean targetIsAttribute = target.getNodeType() == Node.ATTRIBUTE_NODE;
            for (final DomNode node : contents) {
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (parent.getNodeType() != Node.ELEMENT_NODE) {
                        throw new MinetraXQueryErrorException(info, "XPTY0004", "minetra:replace(): Cannot insert an attribute node into a non-element node, found a " + parent.getNodeName());
                    }
                    if (!targetIsAttribute) {
                        throw new MinetraXQueryErrorException(info, "XUTY0010", "minetra:replace(): cannot replace a non-attribute with an attribute node " + parent.getNodeName());
                    }
                    // setAttributeNodeNS returns the attribute it displaced; when that attribute
                    // is the target itself, the removal step below handles it.
                    DomAttr oldAttr = ((DomElement) parent).setAttributeNodeNS((Attr) node);
                    // If the displaced attribute is another one that is also in the content list,
                    // two replacement attributes share a QName and XUDY0024 is raised. Otherwise,
                    // the displaced existing attribute is registered with the modification state.
                    if (oldAttr != null && !oldAttr.equals(target)) {
                        // the new attribute displaced another one with the same name
                        if (contents.contains(oldAttr)) {
                            throw new MinetraXQueryErrorException(info, "XUDY0024", "minetra:replace(): attributes in replacement list with identical QName (" + node + " and" + oldAttr + ")");
                        }
                        modState.registerChange(3, oldAttr);
                    }
                } else {
                    if (targetIsAttribute) {
                        throw new MinetraXQueryErrorException(info, "XUTY0011", "minetra:replace(): cannot replace an attribute with a non-attribute node " + parent.getNodeName());
                    }
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        elemCount++;
                    }
                    // Each node is inserted immediately before the target, so once the target is
                    // removed the content occupies its place in sequence order.
                    parent.insertBefore(node, target);
                }
            }
            // The target is removed only after all content has been placed.
            if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
                modState.registerRemoval(3, target);
                // Removal is skipped when the target no longer has an owner element, for example
                // when a replacement attribute with the same name has already displaced it.
                if (((DomAttr) target).getOwnerElement() != null) {
                    ((DomElement) parent).removeAttributeNode((Attr) target);
                }
            } else {
                parent.removeChild(target);
                if (target.getNodeType() == Node.ELEMENT_NODE) {
                    elemCount--;
                }
            }
            // This check runs after all insertions and the removal, so the tree has already been
            // changed when the error is raised.
            if (parent.getNodeType() == Node.DOCUMENT_NODE && elemCount > 1) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "minetra:replace(): replacement lead to more than one document root node");
            }
        }

        @Override
        int getPriority() {
            return 3;
        }

        @Override
        public boolean isDeleting() {
            return true;
        }

        @Override
        public boolean isUpdating() {
            return false;
        }
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
