/*
 * Implements the updating insert functions for four insertion kinds and the pending insert
 * modification they share with the insert expression. A call converts its second argument to
 * content nodes for the target's document and records one InsertModification; the constructor
 * checks the target's kind, turns into-as-first into a before insertion at the first child, and
 * snapshots type and namespace settings from the context. When the sorted pending list is applied,
 * apply inserts child nodes at the chosen position and routes attribute nodes to the anchor
 * element's attribute map.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttrMap;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.ElementConstructor;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xDB_10_5_11.NamespaceUtil;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.xerces.xs.ItemPSVI;
import org.w3c.dom.Node;

/**
 * Implements the insert functions: insert before, insert after, insert into as first and insert
 * into as last.
 *
 */
public class InsertFn extends ArgumentCheckedFunction {
    public enum InsertionType {
        BEFORE, AFTER, INTO_AS_FIRST, INTO_AS_LAST
    }

    /**
     * First argument is exactly one target node, second any sequence of items to insert.
     */
    private final SequenceType[] signature = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.ITEM_STAR};

    private final InsertionType insertionType;

    /**
     * @param type type of this insertion
     */
    public InsertFn(InsertionType type) {
        insertionType = type;
    }

    @Override
    public SequenceType[] getSignatures(final int argcount) {
        return signature;
    }

    @Override
    public ResultSequence invoke(final ExprInfo eInfo, final QueryContext2 context, final boolean docOrder, final ResultSequence[] params) {
        // The signature demands exactly one node, so the first item is read directly.
        final XQueryValue iVal = params[0].nextItem();
        final DomNode targetNode = iVal.getDomNode();
        final DomDocument domDoc = targetNode.getOwnerDomDocument();
        // Unlike the insert expression, no creation document is set around this conversion.
        final ElementConstructor.ContentIterator exprContentRes = new ElementConstructor.ContentIterator(context,
                params[1], domDoc, true, true);
        final ArrayList<DomNode> list = new ArrayList<DomNode>();
        for (DomNode node = exprContentRes.nextNode(); node != null; node = exprContentRes.nextNode()) {
            list.add(node);
        }

        context.addModification(new InsertModification(eInfo, insertionType, targetNode, list, context), eInfo);
        return new EmptyResult(eInfo, context);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public boolean acceptsArgCount(final int argcount) {
        return argcount == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    static class InsertModification extends Modification {
        /**
         * Insertion kind used by apply; never INTO_AS_FIRST, because the constructor rewrites that
         * case to BEFORE.
         */
        private final InsertionType mode;
        /**
         * Parent that receives new children: the target itself for into insertions, the target's
         * parent for before and after.
         */
        private final DomNode anchor;
        private final Collection<DomNode> nodes;
        /**
         * The kind as requested, never rewritten: getPriority and the error code in
         * insertAttribute depend on the original into choice.
         */
        private final InsertionType type;
        private final boolean preserveTypes;
        private final boolean schemaAware;
        private final XQueryStackTraceElement info;
        /**
         * Sibling to insert relative to; null for into-as-last. AFTER advances it after each
         * insertion.
         */
        private DomNode reference;
        private final boolean copyNamespaces;
        private final boolean inheritNamespaces;

        InsertModification(final XQueryStackTraceElement info, InsertionType type, final DomNode location, final Collection<DomNode> newNodes, final QueryContext2 context) {
            this.info = info;
            this.nodes = newNodes;
            this.type = type;
            preserveTypes = context.getPreserveTypes();
            schemaAware = context.getStaticContext().isSchemaAware();
            inheritNamespaces = context.getStaticContext().isCopyNamespacesInherit();
            copyNamespaces = context.getStaticContext().isCopyNamespacesPreserve();

            // The switch reassigns the parameter type, not the field, so the field keeps the
            // requested kind while mode receives the rewritten one.
            switch (type) {
                case INTO_AS_FIRST:
                    // Into-as-first becomes 'before the current first child'; inserting every new
                    // node before that same child keeps their order, e.g. children x,y with new
                    // a,b give a,b,x,y.
                    reference = location.getFirstChild();
                    type = InsertionType.BEFORE;
                    // fall through
                case INTO_AS_LAST:
                    // Both into kinds need a container: an element, document or document fragment,
                    // otherwise XUTY0005.
                    switch (location.getNodeType()) {
                        case Node.ELEMENT_NODE:
                        case Node.DOCUMENT_NODE:
                        case Node.DOCUMENT_FRAGMENT_NODE:
                            anchor = location;
                            break;
                        default:
                            throw new MinetraXQueryErrorException(info, "XUTY0005", "Can only insert into a single element or document node.");
                    }
                    break;
                default:
                    switch (location.getNodeType()) {
                        case Node.ELEMENT_NODE:
                        case Node.TEXT_NODE:
                        case Node.PROCESSING_INSTRUCTION_NODE:
                        case Node.COMMENT_NODE:
                            // Before and after insert as siblings, so the anchor is the target's
                            // parent; a parentless target fails with XUDY0029, and attribute or
                            // document targets fall to XUTY0006.
                            anchor = location.getParentNode();
                            if (anchor == null) {
                                throw new MinetraXQueryErrorException(info, "XUDY0029", "First argument to upd:insert-after() or upd:insert-before() does not have a parent node. The argument must be owned by another node and must not be an attribute.");
                            }
                            reference = location;
                            break;
                        default:
                            throw new MinetraXQueryErrorException(info, "XUTY0006", "Can only insert " + (type == InsertionType.BEFORE ? "before" : "after") + " a single element, text, comment, or processing instruction node.");
                    }
            }
            mode = type;
        }

        @Override
        public void apply(final ModificationTracker.ModificationState modState) {
            switch (mode) {
                // Cannot be reached through the constructor, which rewrites this kind; reaching it
                // raises an internal error.
                case INTO_AS_FIRST:
                    throw new MinetraXQueryInternalException(info, "Unexpected insertion type " + mode);
                case INTO_AS_LAST:
                    // Attribute nodes in the content go to the anchor element's attributes; other
                    // nodes are appended in sequence order.
                    for (final DomNode node : nodes) {
                        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                            insertAttribute(modState, node);
                        } else {
                            applyTypeCheck(anchor, node);
                            anchor.appendChild(node);
                            markDocumentModified(modState);
                        }
                    }
                    break;
                case AFTER:
                    for (final DomNode node : nodes) {
                        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                            insertAttribute(modState, node);
                        } else {
                            applyTypeCheck(anchor, node);
                            // Each node goes right after the previous one: target t with new a,b
                            // gives t,a, then with the reference moved to a, t,a,b.
                            anchor.insertBefore(node, reference.getNextSibling());
                            markDocumentModified(modState);
                            reference = node;
                        }
                    }
                    break;
                case BEFORE:
                    // Every node goes before the fixed reference, so a,b inserted before t yield
                    // a,b,t.
                    for (final DomNode node : nodes) {
                        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                            insertAttribute(modState, node);
                        } else {
                            applyTypeCheck(anchor, node);
                            anchor.insertBefore(node, reference);
                            markDocumentModified(modState);
                        }
                    }
                    break;
            }
        }

        /**
         * Acts only when schema aware and both nodes are elements; the namespace copy then uses
         * the inherit and preserve settings captured at construction.
         */
        private void applyTypeCheck(DomNode newParent, DomNode newChild) {
            int newChildType = newChild.getNodeType();
            if (schemaAware && newParent.getNodeType() == Node.ELEMENT_NODE && newChildType == Node.ELEMENT_NODE) {
                NamespaceUtil.copyNamespaces((DomElement) newParent, (DomElement) newChild, inheritNamespaces, copyNamespaces);
            }
        }

        private void insertAttribute(final ModificationTracker.ModificationState modState, final DomNode attribute) {
            // For before and after the anchor is the target's parent, so attributes land on that
            // parent; a non-element anchor fails with XUTY0022 for into kinds or XUDY0030
            // otherwise.
            if (anchor.getNodeType() != Node.ELEMENT_NODE) {
                final boolean isInto = type == InsertionType.INTO_AS_FIRST || type == InsertionType.INTO_AS_LAST;
                throw new MinetraXQueryErrorException(info, isInto ? "XUTY0022" : "XUDY0030",
                        "Cannot insert attributes after a child of a document node.");
            }
            final DomAttrMap attributes = ((DomElement) anchor).getAttributes();
            // An existing attribute with the same namespace and local name is registered for
            // deletion before the new one is set under that name.
            final DomAttr oldAttr = attributes.getNamedItemNS(attribute.getNamespaceURI(), attribute.getLocalName());
            if (oldAttr != null) {
                modState.registerChange(ModificationTracker.ModificationState.ATTRIBUTES_NEED_DELETION, oldAttr);
            }
            attributes.setNamedItemNS(attribute);
            // When types are preserved, the attribute's own schema information is set as its type
            // info.
            if (preserveTypes) {
                ((DomAttr) attribute).setTypeInfo((ItemPSVI) attribute);
            }
        }

        private void markDocumentModified(ModificationTracker.ModificationState modState) {
            // Only a document anchor is registered, so that its root can be checked once all
            // modifications have run.
            if (anchor.getNodeType() == Node.DOCUMENT_NODE) {
                modState.registerChange(ModificationTracker.ModificationState.DOCUMENTS_NEED_ROOT_CHECKING, anchor);
            }
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            // Only the anchor is reported, which for before and after is the target's parent.
            return Collections.singleton(anchor);
        }

        @Override
        public boolean isDeleting() {
            return false;
        }

        @Override
        public boolean isUpdating() {
            return true;
        }

        @Override
        int getPriority() {
            // Into-as-last sorts after before, after and into-as-first insertions, which all share
            // ORDER_1.
            return type == InsertionType.INTO_AS_LAST ? ORDER_2 : ORDER_1;
        }

    }

}
