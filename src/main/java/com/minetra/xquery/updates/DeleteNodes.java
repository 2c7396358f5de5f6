/*
 * Provides a one-argument updating function that collects every node of its argument and queues a
 * single DeleteModification for all of them, then returns an empty result. When applied, the
 * modification detaches each node according to its kind. Attributes are unlinked from their owner
 * element, and documents, libraries and blobs are removed from their owner library. Any other node
 * is removed from its parent node. Attribute removals, and removals of children directly under a
 * document node, are reported to the modification state passed to apply.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

public class DeleteNodes extends com.minetra.xquery.functions.ArgumentCheckedFunction {

    private final SequenceType[] signature = {SequenceType.NODE_STAR};

    @Override
    public ResultSequence invoke(final ExprInfo exprInfo, final QueryContext2 queryContext, boolean reverseAxis, final ResultSequence[] argResults) {
        final ArrayList<DomNode> nodes = new ArrayList<>();
        // Drains the argument until nextItem returns null; an empty argument gives an empty list,
        // and the modification then deletes nothing.
        for (XQueryValue xQueryValue = argResults[0].nextItem(); xQueryValue != null; xQueryValue = argResults[0].nextItem()) {
            nodes.add(xQueryValue.getDomNode());
        }
        queryContext.addModification(new DeleteModification(nodes), exprInfo);
        return new EmptyResult(exprInfo, queryContext);
    }

    @Override
    public boolean acceptsArgCount(int length) {
        return length == 1;
    }

    @Override
    public SequenceType getResultType() {
        // updating function
        return SequenceType.ITEM_STAR;
    }

    static class DeleteModification extends Modification {
        private final Collection<DomNode> nodes;

        DeleteModification(Collection<DomNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            return nodes;
        }

        @Override
        public void apply(ModificationTracker.ModificationState modState) {
            // Nodes are handled in argument order; a node that is already detached finds a null
            // parent or owner and is not removed again.
            for (DomNode node : nodes) {
                switch (node.getNodeType()) {
                    case Node.ATTRIBUTE_NODE: {
                        // attributes are unlinked from their owner element
                        DomAttr attribute = (DomAttr) node;
                        if (attribute.getOwnerElement() != null) {
                            attribute.getOwnerElement().removeAttributeNode(attribute);
                        }
                        // The removal is registered even when the attribute had no owner element
                        // to unlink from.
                        modState.registerRemoval(3, node);
                        break;
                    }
                    case Node.DOCUMENT_NODE:
                    case MinetraNodeIf.LIBRARY_NODE:
                    case MinetraNodeIf.BLOB_NODE:
                        // library children are removed from their owning library
                        if (((MinetraLibraryChildIf) node).getOwnerLibrary() != null) {
                            ((MinetraLibraryChildIf) node).getOwnerLibrary().removeChild(node);
                        }
                        break;
                    default: {
                        DomNode parent = node.getParentNode();
                        // remove the node from the document
                        if (parent != null) {
                            parent.removeChild(node);
                            // Only a child removed directly from a document node is reported as a
                            // change of that document; removals deeper in the tree register
                            // nothing here.
                            if (parent.getNodeType() == Node.DOCUMENT_NODE) {
                                modState.registerChange(4, parent);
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
        int getPriority() {
            return 5;
        }
    }

    @Override
    public SequenceType[] getSignatures(int length) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
