/*
 * Schedules the replacement of one node by a sequence of nodes instead of changing the tree at
 * once. callTyped rejects document and fragment targets, takes the parent (the owner element for
 * an attribute), and turns the second argument into nodes of the target's document. It then queues
 * a ReplaceNodeModification on the context and returns an empty result. When the modification is
 * applied, it puts attribute replacements on the parent element and inserts other nodes before the
 * target, then removes the target. A shared ModificationState catches a second replace of the same
 * node, and a per-document count of element children catches a document left with two root
 * elements.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.constructors.ElementConstrExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class ReplaceNodeFn extends DeterministicTypeCheckedFunction {

    /**
     * The same two-entry signature is returned for every arity, and checkNargs admits only two
     * arguments.
     */
    private static final SequenceType[] SIGNATURE = { SequenceType.NODE_ONE, SequenceType.NODE_STAR, };

    @Override
    public XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] params) {
        // Only the first item of the first argument is read.
        DomNode targetNode = params[0].getNext().asNode();
        // Document and fragment nodes are rejected because they have no parent to replace them in.
        if (targetNode.getNodeType() == Node.DOCUMENT_NODE || targetNode.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Cannot replace a document node");
        }
        DomNode target;
        // An attribute is not a child of its element, so the owner element serves as its parent
        // here; every other node uses the XQuery parent accessor.
        if (targetNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            target = ((DomAttr) targetNode).getOwnerElement();
        } else {
            // Get parent node, according to xquery_update datamodel accessor
            // spec.
            target = targetNode.getXQueryParentNode();
        }
        // A node with no parent (or an attribute with no owner element) raises XPTY0004.
        if (target == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004",
                    "The target node of a replace expression does not have a parent property");
        }
        ArrayList<DomNode> replacement = new ArrayList<>();
        // The replacement content is read into a list now, at call time, and built against the
        // target's owner document, so the queued modification holds concrete nodes.
        XQueryResult res = new ElementConstrExpr.ElementContentResult(context, params[1], targetNode.getOwnerDocument(), true);
        for (XQueryValueIf next = res.getNext(); next != null; next = res.getNext()) {
            replacement.add(next.asNode());
        }
        // The constructor takes the parent before the target, unlike the order of the function's
        // own arguments.
        Modification mod = new ReplaceNodeModification(info, target, targetNode, replacement);
        // Nothing changes in the tree here; the change is only recorded on the context.
        context.addModification(mod, info);
        return new EmptyResult(info, context);
    }

    @Override
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }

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
        // An updating function is declared as returning any items, although callTyped always
        // returns an empty result.
        return SequenceType.ITEM_STAR;
    }

    /**
     * Represents a replace node modification: the replacement nodes are
     * inserted before the target node, after which the target node is removed.
     */
    static class ReplaceNodeModification extends Modification {
        /**
         * The node that receives the replacements: the owner element when the target is an
         * attribute, otherwise the target's parent.
         */
        private final DomNode parent;
        private final DomNode target;
        /**
         * Holds the list built in callTyped by reference; it may mix attributes and other nodes,
         * and apply rejects such mixes.
         */
        private final ArrayList<DomNode> contents;
        private final XQueryStackTraceElement info;

        ReplaceNodeModification(XQueryStackTraceElement info, DomNode parent, DomNode target,
                ArrayList<DomNode> contents) {
            this.info = info;
            this.parent = parent;
            this.target = target;
            this.contents = contents;
        }

        @Override
        public boolean isUpdating() {
            // Reported as deleting rather than updating, since apply removes the target node from
            // the tree.
            return false;
        }

        @Override
        public boolean isDeleting() {
            return true;
        }

        @Override
        public Collection<? extends DomNode> affectedNodes() {
            // Only the target is reported as affected, not the parent or the replacement nodes.
            return Collections.singleton(target);
        }

        @Override
        public void apply(Modifier.ModificationState modState) {
            // put returns true when the target is already recorded under slot 1, which means a
            // second replace of the same node; that raises XUDY0016.
            if (modState.put(1, target))
                throw new MinetraXQueryErrorException(info, "XUDY0016", "Duplicate replace of node " + target);
            // Counts the element children the document will end with; it starts at 1 when the
            // document already has a document element.
            long nResultingRootNodeCount = 0L;
            if (parent.getNodeType() == Node.DOCUMENT_NODE) {
                // At this moment root null means there is no root
                DomNode root = ((DomDocument) parent).getDocumentElement();
                if (root != null) {
                    nResultingRootNodeCount++;
                }
            }
            // An attribute target takes only attribute replacements, and any other target takes
            // only non-attributes; one wrong item in the list raises an error.
            boolean targetIsAttribute = (target.getNodeType() == Node.ATTRIBUTE_NODE);
            for (DomNode node : contents) {
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    // Attributes can be set only on an element parent (XPTY0004) and only in place
                    // of an attribute target (XUTY0010).
                    if (parent.getNodeType() != Node.ELEMENT_NODE) {
                        throw new MinetraXQueryErrorException(info, "XPTY0004",
                                "minetra:replace(): Cannot insert an attribute node into a non-element node, found a "
                                        + parent.getNodeName());
                    }
                    if (!targetIsAttribute) {
                        throw new MinetraXQueryErrorException(info, "XUTY0010",
                                "minetra:replace(): cannot replace a non-attribute with an attribute node "
                                        + parent.getNodeName());
                    }
                    // Following the DOM contract, setAttributeNodeNS returns the attribute it
                    // displaced that has the same namespace and local name, or null.
                    DomAttr previousNamed = ((DomElement) parent).setAttributeNodeNS((Attr) node);
                    // When the displaced attribute is another member of the replacement list, two
                    // replacements share a QName (XUDY0024). Otherwise it is an existing attribute
                    // of the parent and is recorded in slot 3.
                    if (previousNamed != null && !previousNamed.equals(target)) {
                        if (contents.contains(previousNamed)) {
                            throw new MinetraXQueryErrorException(info, "XUDY0024",
                                    "minetra:replace(): attributes in replacement list with identical QName (" + node
                                            + " and" + previousNamed + ")");
                        }
                        modState.put(3, previousNamed);
                    }
                } else {
                    if (targetIsAttribute) {
                        throw new MinetraXQueryErrorException(info, "XUTY0011",
                                "minetra:replace(): cannot replace an attribute with a non-attribute node "
                                        + parent.getNodeName());
                    }
                    // Each inserted element adds to the root count. The insert call lets a
                    // document hold two document elements for a while, so the count is checked
                    // only at the end.
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        nResultingRootNodeCount++;
                    }
                    // Inserting each node before the target keeps list order: contents [A, B]
                    // before target T give A, B, T, and after T is removed, A, B.
                    parent.insertBeforeAllowingDoubleDocElem(node, target);
                }
            }

            // The target is removed only after every insert, because it serves as the reference
            // node for insertBefore.
            if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
                modState.remove(3, target);
                // A replacement attribute with the target's own QName may already have pushed the
                // target off the element, in which case its owner element is null and nothing is
                // removed.
                if (((DomAttr) target).getOwnerElement() != null) {
                    ((DomElement) parent).removeAttributeNode((Attr) target);
                }
            } else {
                parent.removeChild(target);
                if (target.getNodeType() == Node.ELEMENT_NODE) {
                    // Example: a document whose root R is replaced by elements A and B counts 1 +
                    // 1 + 1 - 1 = 2 and fails the check below, while replacing R by A alone counts
                    // 1.
                    nResultingRootNodeCount--;
                }
            }
            if (parent.getNodeType() == Node.DOCUMENT_NODE && nResultingRootNodeCount > 1) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                        "minetra:replace(): replacement lead to more than one document root node");
            }
        }

        @Override
        int getSortOrder() {
            // A fixed ordering key of 3, set against ReplaceValueModification's 4 for element
            // targets and 0 for others.
            return 3;
        }

    }
}
