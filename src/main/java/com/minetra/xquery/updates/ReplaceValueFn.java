/*
 * Schedules a change to a node's string value or content. callTyped returns at once when the first
 * argument is empty. Otherwise it builds at most one text node from the second argument, queues a
 * ReplaceValueModification on the context and returns an empty result. On apply, the modification
 * uses slot 2 of the shared state to detect a repeated replace of the same node. It then writes
 * the concatenated text into an attribute, text, processing-instruction or comment node, after
 * lexical checks for the last two. For an element, document or fragment node, it swaps all
 * children for the text node instead.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.constructors.TextConstructorExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class ReplaceValueFn extends DeterministicTypeCheckedFunction {

    /**
     * The same signature is returned for every arity: a node-kind type for the target and any
     * items for the new value.
     */
    private static final SequenceType[] SIGNATURE = { SequenceType.nodeType((short) 502, (short) 3),
            SequenceType.ITEM_STAR, };

    @Override
    public boolean checkNargs(int nargs) {
        return (nargs == 2);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] params) {
        // Only the first item of the first argument is used. A null item means an empty sequence,
        // so nothing is queued.
        XQueryValueIf parentVal = params[0].getNext();
        if (parentVal == null)
            // empty sequence
            return new EmptyResult(info, context);
        DomNode parent = parentVal.asNode();
        // Parent can also be a processing instruction or a comment node

        DomNode text = TextConstructorExpr.getTextNodeValue(parent.getOwnerDomDocument(), params[1]);
        // When getTextNodeValue gives null, the list is empty, so apply writes an empty string or
        // leaves an element with no children.
        List<DomNode> nodes = text == null ? Collections.<DomNode> emptyList() : Collections
                .<DomNode> singletonList(text);
        Modification mdf = new ReplaceValueModification(info, parent, nodes);
        context.addModification(mdf, info);

        return new EmptyResult(info, context);
    }

    @Override
    public SequenceType[] getTypes(int arity) {
        return SIGNATURE;
    }

    static class ReplaceValueModification extends Modification {
        private final DomNode target;
        /**
         * Holds zero or one text node, as built in callTyped.
         */
        private final List<? extends DomNode> nodes;
        private final XQueryStackTraceElement info;

        ReplaceValueModification(XQueryStackTraceElement info, DomNode target, List<? extends DomNode> nodes) {
            this.info = info;
            this.target = target;
            this.nodes = nodes;
        }

        @Override
        public boolean isUpdating() {
            // Reported as updating and not deleting, the opposite of ReplaceNodeModification,
            // since the target stays in the tree.
            return true;
        }

        @Override
        public boolean isDeleting() {
            return false;
        }

        @Override
        public Collection<? extends DomNode> affectedNodes() {
            return Collections.singleton(target);
        }

        @Override
        public void apply(Modifier.ModificationState modState) {
            // Slot 2 is kept apart from the slot 1 used by node replacement; a second value
            // replace of the same target raises XUDY0017.
            if (modState.put(2, target))
                throw new MinetraXQueryErrorException(info, "XUDY0017", "Duplicate replace of node " + target);
            switch (target.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE:
                // Declared once in the switch scope and reused by the later cases.
                StringBuilder value;
                value = new StringBuilder();
                // Joins the string values of the nodes: one text node "abc" gives "abc", and an
                // empty list gives "".
                for (DomNode val : nodes) {
                    value.append(val.asString());
                }
                target.setNodeValue(value.toString());
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                value = new StringBuilder();
                for (DomNode val : nodes) {
                    value.append(val.asString());
                }
                // A processing instruction's content may not contain "?>", because that sequence
                // would end the instruction.
                if (value.indexOf("?>") != -1)
                    throw new MinetraXQueryErrorException(info, "XQDY0026",
                            "The contents of a processing instruction may not contain '?>'.");
                target.setNodeValue(value.toString());
                break;
            case Node.COMMENT_NODE:
                value = new StringBuilder();
                for (DomNode val : nodes) {
                    value.append(val.asString());
                }
                // A comment may not end in a hyphen: "a-" is rejected here.
                if (value.length() >= 1 && value.charAt(value.length() - 1) == '-')
                    throw new MinetraXQueryErrorException(info, "XQDY0072",
                            "Constructed XML comment contains a hyphen ('-') as the last character.");
                // Two adjacent hyphens anywhere are also rejected: "a--b" fails while "a-b"
                // passes.
                if (value.indexOf("--") != -1)
                    throw new MinetraXQueryErrorException(info, "XQDY0072",
                            "Constructed XML comment contains two adjacent hyphens ('--').");
                target.setNodeValue(value.toString());
                break;
            case Node.DOCUMENT_NODE:
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                DomNode at = target.getFirstChild();
                while (at != null) {
                    // The next sibling is saved before removal, since a DOM node's sibling links
                    // are cleared once it is removed.
                    DomNode next = at.getNextSibling();
                    target.removeChild(at);
                    at = next;
                }
                // The text node, if any, becomes the only child.
                for (DomNode val : nodes) {
                    target.appendChild(val);
                }
                break;
            // Any other node kind raises an internal error instead of a query error.
            default:
                throw new MinetraXQueryInternalException(info, "Unexpected node type in minetra:replace-value-of(): "
                        + target.getNodeType());
            }
        }

        @Override
        int getSortOrder() {
            // Element targets sort with key 4, and all other targets with key 0.
            return target.getNodeType() == Node.ELEMENT_NODE ? 4 : 0;
        }

    }
}
