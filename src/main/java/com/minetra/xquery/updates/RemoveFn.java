/*
 * Implements an updating function that removes every node in its single argument. The call
 * collects the nodes into a RemoveModification. Applying it detaches attributes from their owner
 * element, removes document nodes and the two other listed node kinds from their owning library,
 * and removes any other node from its parent. Removing a direct child of a document records that
 * document for the document-element check.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collection;

public class RemoveFn extends DeterministicTypeCheckedFunction {
    private final SequenceType[] signature = {SequenceType.NODE_STAR};

    @Override
    public XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {

        ArrayList<DomNode> nodes = new ArrayList<DomNode>();
        // The argument is read to the end here, so the queued modification holds a fixed list of
        // nodes.
        for (XQueryValueIf value = args[0].getNext(); value != null; value = args[0].getNext()) {
            nodes.add(value.asNode());
        }

        context.addModification(new RemoveModification(nodes), info);
        return new EmptyResult(info, context);
    }

    @Override
    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    static class RemoveModification extends Modification {
        private final Collection<DomNode> nodes;

        RemoveModification(Collection<DomNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Collection<? extends DomNode> affectedNodes() {
            return nodes;
        }

        @Override
        public void apply(Modifier.ModificationState modState) {
            for (DomNode domNode : nodes) {
                switch (domNode.getNodeType()) {
                case DomNode.ATTRIBUTE_NODE: {
                    // An attribute without an owner element is not detached, but the next step
                    // still runs.
                    if (((DomAttr) domNode).getOwnerElement() != null) {
                        ((DomAttr) domNode).getOwnerElement().removeAttributeNode((DomAttr) domNode);
                    }
                    // The attribute is taken out of ATTRIBUTES_NEED_DELETION whether or not it had
                    // an owner element.
                    modState.remove(Modifier.ModificationState.ATTRIBUTES_NEED_DELETION, domNode);
                    break;
                }
                case DomNode.DOCUMENT_NODE:
                case 201:
                case 203:
                    // These kinds are removed from their owning library rather than from a parent
                    // node; with no owning library, nothing happens.
                    if (((DomLibraryChild) domNode).getOwnerLibrary() != null) {
                        ((DomLibraryChild) domNode).getOwnerLibrary().removeChild(domNode);
                    }
                    break;
                default: {
                    DomNode parent = domNode.getParentNode();
                    // A node without a parent is left as it is.
                    if (parent != null) {
                        parent.removeChild(domNode);
                        if (parent.getNodeType() == DomNode.DOCUMENT_NODE) {
                            // The parent document is recorded so that its count of element
                            // children is checked after all modifications.
                            modState.put(Modifier.ModificationState.DOCUMENTS_NEED_ROOT_CHECKING, parent);
                        }
                    }
                }
                }
            }
        }

        @Override
        public boolean isDeleting() {
            return true;
        }

        @Override
        public boolean isUpdating() {
            return false;
        }

        @Override
        int getSortOrder() {
            return 5;
        }
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
