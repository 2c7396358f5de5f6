/*
 * Implements an updating function that replaces the value of one node with a given item sequence.
 * invoke reads the target node, turns the second argument into at most one text node in the
 * target's own document, and queues a ReplaceValueOfModification on the query context instead of
 * changing the tree at once. When apply later runs, it uses the shared modification state to
 * reject a second replacement of the same node. It then either swaps out the children of container
 * nodes or sets the string value of other nodes, checking the content rules for processing
 * instructions and comments.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.TextConstructorExpr;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Implements the updating function <code>minetra:replace-value-of($node, $value)</code>.
 */
public class ReplaceValueOfFunction extends ArgumentCheckedFunction {
    /**
     * Signature for both parameters: the first must be a node and the second is any item sequence.
     * getSignatures returns it whatever count it is asked for.
     */
    private static final SequenceType[] argTypes = {SequenceType.nodeType(XQueryValueIf.NODE, (short) 3),
            SequenceType.ITEM_STAR};

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ReplaceValueOfFunction.argTypes;
    }

    @Override
    public boolean isUpdating() {
        // Its effect is the modification that invoke queues; the returned sequence is always
        // empty.
        return true;
    }

    /**
     * Pending replacement of one node's value. invoke creates it, and apply changes the tree
     * later.
     */
    static class ReplaceValueOfModification extends Modification {
        private final DomNode node;
        /**
         * Replacement content; invoke passes either an empty list or a single text node.
         */
        private final List<? extends DomNode> nodes;
        private final XQueryStackTraceElement info;

        ReplaceValueOfModification(XQueryStackTraceElement info, DomNode node, List<? extends DomNode> nodes) {
            this.info = info;
            this.node = node;
            this.nodes = nodes;
        }

        @Override
        public Collection<? extends DomNode> getAffectedNodes() {
            return Collections.singleton(node);
        }

        @Override
        public void apply(ModificationTracker.ModificationState modState) {
            // A true result means this node was already registered for replacement, so a second
            // replacement of it fails with XUDY0017.
            if (modState.registerChange(2, node)) {
                throw new MinetraXQueryErrorException(info, "XUDY0017", "Duplicate replace of node " + node);
            }
            StringBuilder value;
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.DOCUMENT_NODE:
                case Node.DOCUMENT_FRAGMENT_NODE: {
                    // Remove all existing children, then append the new content
                    DomNode removeNode;
                    // The next sibling is read before removeChild, so the walk does not rely on
                    // the removed child's sibling links.
                    for (DomNode existingChild = node.getFirstChild(); existingChild != null; existingChild = removeNode) {
                        removeNode = existingChild.getNextSibling();
                        node.removeChild(existingChild);
                    }
                    // With an empty list the element, document or fragment is simply left without
                    // children.
                    for (DomNode val : nodes) {
                        node.appendChild(val);
                    }
                    break;
                }
                case Node.ATTRIBUTE_NODE:
                case Node.TEXT_NODE:
                    // Attribute and text nodes take the concatenated string values of all
                    // replacement nodes; an empty list gives an empty string.
                    value = new StringBuilder();
                    for (DomNode val : nodes) {
                        value.append(val.asString());
                    }
                    node.setNodeValue(value.toString());
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    value = new StringBuilder();
                    for (DomNode val : nodes) {
                        value.append(val.asString());
                    }
                    // For example, the value "a?>b" is rejected with XQDY0026 before the node is
                    // touched.
                    if (value.indexOf("?>") != -1) {
                        throw new MinetraXQueryErrorException(info, "XQDY0026",
                                "The contents of a processing instruction may not contain '?>'.");
                    }
                    node.setNodeValue(value.toString());
                    break;
                case Node.COMMENT_NODE:
                    value = new StringBuilder();
                    for (DomNode val : nodes) {
                        value.append(val.asString());
                    }
                    // For example, "abc-" fails this check and "a--b" fails the next one; an empty
                    // value passes both.
                    if (value.length() >= 1 && value.charAt(value.length() - 1) == '-') {
                        throw new MinetraXQueryErrorException(info, "XQDY0072",
                                "Constructed XML comment contains a hyphen ('-') as the last character.");
                    }
                    if (value.indexOf("--") != -1) {
                        throw new MinetraXQueryErrorException(info, "XQDY0072",
                                "Constructed XML comment contains two adjacent hyphens ('--').");
                    }
                    node.setNodeValue(value.toString());
                    break;
                // Other node types raise an internal error instead of a query error.
                default:
                    throw new MinetraXQueryInternalException(info,
                            "Unexpected node type in minetra:replace-value-of(): " + node.getNodeType());
            }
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
            return this.node.getNodeType() == Node.ELEMENT_NODE ? 4 : 0;
        }
    }

    @Override
    public ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
        // Only the first item of the first argument is read. An empty first argument queues
        // nothing and returns an empty result.
        XQueryValue parentVal = args[0].nextItem();
        if (parentVal == null) {
            return new EmptyResult(info, context);
        }
        final DomNode parent = parentVal.getDomNode();
        // The value sequence becomes at most one text node, built in the target's owner document;
        // null is passed on as an empty replacement list.
        final DomNode text = TextConstructorExpr.toText(parent.getOwnerDomDocument(), args[1]);
        // The tree is not changed here; the queued modification is applied later through apply.
        context.addModification(new ReplaceValueOfModification(info, parent,
                text == null ? Collections.emptyList() : Collections.singletonList(text)), info);
        return new EmptyResult(info, context);
    }
}
