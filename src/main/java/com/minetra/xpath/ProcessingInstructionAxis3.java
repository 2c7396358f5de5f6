/*
 * Yields, in document order, the processing instructions whose target equals the stripped
 * stringName among the nodes between the first child of each entry on the start node's oneUp chain
 * and the next chain entry. restart maps the context node to a start node, builds the chain
 * outermost first and returns the first match. nextNode continues from the last returned node and
 * moves on to the next chain entry each time it reaches endNode. getSize repeats the walk to count
 * the matches once and caches the count, and index counts down from that count.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionAxis3 extends NamedNodeTest {
    /**
     * Start node and its oneUp chain, outermost first; restart builds it and nextNode keeps
     * consuming it through ancestorIterator.
     */
    private transient Vector<DomLocation> ancestorStack;
    private transient Iterator<DomLocation> ancestorIterator;
    /**
     * Chain entry that ends the current stretch; it is never tested itself.
     */
    private transient DomLocation endNode;

    public ProcessingInstructionAxis3(String target) {
        super(target);
    }

    @Override
    public DomLocation firstNode() {
        return this.restart();
    }

    @Override
    public DomLocation restart() {
        // A root context has nothing before it to walk, so the set is empty.
        if (this.contextNode.equals(this.rootNode)) {
            this.currentNode = null;
            return this.currentNode;
        } else {
            // Nodes outside the regular child tree start from the node that holds them.
            DomLocation sentinel;
            if (this.contextNode.getNodeType() == 301) {
                sentinel = this.contextNode.getContNode();
            } else if (this.contextNode.getNodeType() == 302) {
                sentinel = this.contextNode.getStart().getContNode();
            } else if (this.contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                sentinel = ((DomAttr)this.contextNode).getOwnerElement();
            } else if (this.contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                sentinel = (DomLocation)this.contextNode.getParentNode();
            } else {
                sentinel = this.contextNode;
            }

            // A start node equal to the root gives an empty set before any chain is built.
            if (sentinel.equals(this.rootNode)) {
                this.currentNode = null;
                return this.currentNode;
            } else {
                this.currentNode = sentinel;

                for(this.ancestorStack = new Vector<>(); this.currentNode != null; this.currentNode = this.currentNode.oneUp(this.rootNode)) {
                    this.ancestorStack.insertElementAt(this.currentNode, 0);
                }

                // index stays 0 when nothing matches; the first match sets it to getSize().
                this.index = 0;
                this.ancestorIterator = this.ancestorStack.iterator();
                if (this.ancestorIterator.hasNext()) {
                    this.currentNode = this.ancestorIterator.next();
                }

                // For each further entry, walk from the previous entry's first child in document
                // order up to that entry. Example: chain [P, B], P has children A then B, A holds
                // a processing instruction with the wanted target; A is tested and fails, the
                // instruction matches and is returned.
                while(this.ancestorIterator.hasNext()) {
                    this.endNode = this.ancestorIterator.next();
                    this.currentNode = (DomLocation)this.currentNode.getFirstChild();

                    while(!this.endNode.equals(this.currentNode)) {
                        // Only processing-instruction nodes qualify, and their target is compared
                        // with stringName after XPathUtil.stripQuotes.
                        if (this.currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtil.stripQuotes(this.stringName).equals(((ProcessingInstruction)this.currentNode).getTarget())) {
                            // In the example getSize gives 1, so index is 1 at the match and
                            // nextNode would lower it to 0.
                            this.index = this.getSize();
                            return this.currentNode;
                        }

                        this.currentNode = this.nextInDocumentOrder(this.currentNode);
                    }

                    this.currentNode = this.endNode;
                }

                this.currentNode = null;
                return this.currentNode;
            }
        }
    }

    @Override
    public DomLocation nextNode() {
        // Needs a prior restart that returned a node; the walk picks up right after it.
        this.currentNode = this.nextInDocumentOrder(this.currentNode);

        while(!this.endNode.equals(this.currentNode)) {
            if (this.currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtil.stripQuotes(this.stringName).equals(((ProcessingInstruction)this.currentNode).getTarget())) {
                --this.index;
                return this.currentNode;
            }

            this.currentNode = this.nextInDocumentOrder(this.currentNode);
        }

        // endNode is reached; the walk moves onto it and then into its first child for the next
        // chain entry.
        this.currentNode = this.endNode;

        // Same descent as restart; once the chain is used up, null ends the set.
        while(this.ancestorIterator.hasNext()) {
            this.endNode = this.ancestorIterator.next();
            this.currentNode = (DomLocation)this.currentNode.getFirstChild();

            while(!this.endNode.equals(this.currentNode)) {
                if (this.currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtil.stripQuotes(this.stringName).equals(((ProcessingInstruction)this.currentNode).getTarget())) {
                    --this.index;
                    return this.currentNode;
                }

                this.currentNode = this.nextInDocumentOrder(this.currentNode);
            }

            this.currentNode = this.endNode;
        }

        this.currentNode = null;
        return this.currentNode;
    }

    @Override
    public int getSize() {
        // -1 marks an uncounted set; any other value is returned without walking.
        if (this.size != -1) {
            return this.size;
        } else if (this.contextNode.equals(this.rootNode)) {
            this.size = 0;
            return this.size;
        } else {
            this.size = 0;
            DomLocation start;
            if (this.contextNode.getNodeType() == 301) {
                start = this.contextNode.getContNode();
            } else if (this.contextNode.getNodeType() == 302) {
                start = this.contextNode.getStart().getContNode();
            } else if (this.contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                start = ((DomAttr)this.contextNode).getOwnerElement();
            } else if (this.contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                start = (DomLocation)this.contextNode.getParentNode();
            } else {
                start = this.contextNode;
            }

            if (start.equals(this.rootNode)) {
                this.size = 0;
                return this.size;
            } else {
                DomLocation node = start;
                Vector<DomLocation> ancestors = new Vector<>();

                for(; node != null; node = node.oneUp(this.rootNode)) {
                    ancestors.insertElementAt(node, 0);
                }

                Iterator<DomLocation> ancestorIt = ancestors.iterator();
                if (ancestorIt.hasNext()) {
                    node = ancestorIt.next();
                }

                while(ancestorIt.hasNext()) {
                    DomLocation stopNode = ancestorIt.next();

                    // Counts matching processing instructions up to, but not including, stopNode,
                    // the same nodes the iteration returns.
                    for(node = (DomLocation)node.getFirstChild(); !stopNode.equals(node); node = this.nextInDocumentOrder(node)) {
                        if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtil.stripQuotes(this.stringName).equals(((ProcessingInstruction)node).getTarget())) {
                            ++this.size;
                        }
                    }

                    node = stopNode;
                }

                return this.size;
            }
        }
    }

    // Next node in document order without leaving the subtree of the root node.
    private DomLocation nextInDocumentOrder(DomLocation node) {
        // A node with children goes to its first child; otherwise the loop climbs through oneUp to
        // the first node with a next sibling. It returns null on reaching rootNode.
        if (node.hasChildNodes()) {
            return (DomLocation)node.getFirstChild();
        } else {
            for(; !node.equals(this.rootNode); node = node.oneUp(this.rootNode)) {
                if (node.getNextSibling() != null) {
                    return (DomLocation)node.getNextSibling();
                }
            }

            return null;
        }
    }

    @Override
    public NodeSet copy() {
        // The copy is built from stringName alone; iteration state and cached size start fresh.
        return new ProcessingInstructionAxis3(this.stringName);
    }
}
