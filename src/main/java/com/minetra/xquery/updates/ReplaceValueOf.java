/*
 * Implements a two-argument updating function that records a value replacement to apply later
 * instead of changing the node at once. build takes the first item of the first argument as the
 * target, turns the second argument into at most one text node in the target's document, and adds
 * a ReplaceValueModification to the expression context. When applied, the modification rejects a
 * repeated replace of the same node. It then swaps the children of element, document and fragment
 * nodes, or sets the string value of other node kinds after checking processing-instruction and
 * comment content rules.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_13.NodeLookup;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xquery.EmptySequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.functions.AbstractNonUpdatingFunctionBase;

import org.w3c.dom.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Updating function replace-value-of($node, $value): replaces the value of
 * $node. For an element, document or document fragment the children are
 * replaced by the new value; for an attribute, text, comment or processing
 * instruction node the node value is set.
 */
public class ReplaceValueOf extends AbstractNonUpdatingFunctionBase {

    /**
     * The same two types are returned for every argument count; the second argument accepts any
     * sequence of items.
     */
    private static final SequenceType[] argumentTypes = { SequenceType.create((short) 502, (short) 3), SequenceType.ITEM_STAR };

    public ReplaceValueOf(
    ) {
        super();
    }

    @Override
    public boolean isValidArgumentCount(int count) {
        return count == 2;
    }

    /**
     * Holds the target, the replacement nodes and the stack element used for error reports; the
     * target is only changed when apply runs.
     */
    static class ReplaceValueModification extends Modification {
        ReplaceValueModification(XQueryStackTraceElement xsl, DomNode node, List<? extends DomNode> replacement) {
            super();
            this.info = xsl;
            this.target = node;
            this.nodes = replacement;
        }

        @Override
        public Collection<? extends DomNode> getTargets() {
            return Collections.singleton(target);
        }

        @Override
        public void apply(PendingUpdates.UpdateState modificationState) {
            // A true result from addNodeOnce means the target is rejected as a repeated replace
            // with XUDY0017 before any change is made.
            if (modificationState.addNodeOnce(2, target)) {
                throw new MinetraXQueryErrorException(info, "XUDY0017", "Duplicate replace of node " + target);
            }
            switch(target.getNodeType()) {
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_NODE:
            case Node.ELEMENT_NODE: {
                DomNode next;
                final DomNode first = target.getFirstChild();
                // next is read before removeChild, so the walk never asks a detached child for its
                // sibling; after the loop the target has no children.
                for(DomNode child = first;child != null;child = next) {
                    next = child.getNextSibling();
                    target.removeChild(child);
                }
                // From build, this list holds at most one text node, so an empty replacement
                // leaves the node with no children.
                for(DomNode n: nodes) {
                    target.appendChild(n);
                }
                break;
            }
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE: {
                StringBuilder sb = new StringBuilder();
                // Each replacement's string is concatenated with no separator, and the result is
                // set as the node value without any content check.
                for(DomNode n: nodes) {
                    sb.append(n.asString());
                }
                target.setNodeValue(sb.toString());
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE: {
                StringBuilder sb = new StringBuilder();
                for(DomNode n: nodes) {
                    sb.append(n.asString());
                }
                // For example, the value "a?>b" is rejected with XQDY0026 and the node is left
                // unchanged.
                if (sb.indexOf("?>") != -1) {
                    throw new MinetraXQueryErrorException(info, "XQDY0026", "The contents of a processing instruction may not contain '?>'.");
                }
                target.setNodeValue(sb.toString());
                break;
            }
            case Node.COMMENT_NODE: {
                StringBuilder sb = new StringBuilder();
                for(DomNode n: nodes) {
                    sb.append(n.asString());
                }
                // The trailing-hyphen check comes first, so "a--" reports the last-character
                // error, "a-b" passes, and "a--b" fails the adjacent-hyphen check.
                if (sb.length() >= 1 && sb.charAt(sb.length() - 1) == '-') {
                    throw new MinetraXQueryErrorException(info, "XQDY0072", "Constructed XML comment contains a hyphen ('-') as the last character.");
                }
                if (sb.indexOf("--") != -1) {
                    throw new MinetraXQueryErrorException(info, "XQDY0072", "Constructed XML comment contains two adjacent hyphens ('--').");
                }
                target.setNodeValue(sb.toString());
                break;        
            }
            // Any other node kind, such as an entity reference, is reported as an internal error,
            // not an XQuery error.
            default: {
                throw new MinetraXQueryInternalException(info, "Unexpected node type in minetra:replace-value-of(): " + target.getNodeType());
            }
            }
        }

        final private DomNode target;

        final private List<? extends DomNode> nodes;

        private final XQueryStackTraceElement info;

        @Override
        public boolean requiresLock() {
            return false;
        }

        @Override
        public boolean isUpdating() {
            return true;
        }

        @Override
        int getSortOrder() {
            // Element targets get sort order 4; every other node kind, including document nodes,
            // gets 0.
            return target.getNodeType() == Node.ELEMENT_NODE ? 4 : 0;
        }
    }

    @Override
    public ResultSequence build(
                                final ExprInfo info, 
                                final ExprContext statEnv,
                                final boolean isOptimizing, 
                                final ResultSequence[] args
    ) {
        // Only the first item of the first argument is used; if that argument is empty, nothing is
        // recorded and an empty sequence is returned.
        ItemValue nodesV = args[0].firstItem();
        if(nodesV == null) { 
            return new EmptySequenceExpr(info, statEnv);
        }
        DomNode node = nodesV.asNode();
        // The text node is created in the target's own document; a null result becomes an empty
        // list, so the target's value is cleared.
        DomNode nodes = NodeLookup.createTextNode(node.getOwnerDomDocument(), args[1]);
        statEnv.addModification(new ReplaceValueModification(info, node, nodes == null ? Collections.<DomNode>emptyList() : Collections.singletonList(nodes)), info);
        // The function always yields an empty sequence; its only effect is the modification
        // recorded above.
        return new EmptySequenceExpr(info, statEnv);
    }


    @Override
    public SequenceType[] getArgumentTypes(int count) {
        return argumentTypes;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    /** Returns true because this is an updating function.
     */
    @Override
    public boolean isUpdating() {
        return true;
    }
}
