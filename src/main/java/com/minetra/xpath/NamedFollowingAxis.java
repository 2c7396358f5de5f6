/*
 * Yields, in document order, the elements matching both the local-name and namespace codes of the
 * expanded name among the nodes between the first child of each entry on the start node's oneUp
 * chain and the next chain entry. restart maps the context node to a start node, builds the chain
 * and returns the first match. nextNode resumes the same walk, crossing to the next chain entry
 * whenever it reaches endNode. Because codes belong to a name base, every step off a
 * MinetraLibraryChildIf node that does not lock with its parent resolves them again. getSize
 * repeats the walk with its own local codes, caches the count, and index counts down from it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class NamedFollowingAxis extends NamedNodeTest {
    /**
     * Chain of the start node and its oneUp results, built by restart and passed on through
     * ancestorIterator; transient, so Java serialization leaves it out.
     */
    private transient Vector<DomLocation> ancestorStack;
    private transient Iterator<DomLocation> ancestorIterator;
    /**
     * Next chain entry; the walk of the current stretch stops when it reaches this node, which is
     * never tested.
     */
    private transient DomLocation endNode;

    public NamedFollowingAxis(QName2 name) {
        super(name);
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

                // Built by prepending, so entry 0 is the outermost ancestor oneUp
                // reaches and the last entry is the start node.
                for(this.ancestorStack = new Vector<>(); this.currentNode != null; this.currentNode = this.currentNode.oneUp(this.rootNode)) {
                    this.ancestorStack.insertElementAt(this.currentNode, 0);
                }

                // index stays 0 when nothing matches; the first match sets it to getSize().
                this.index = 0;
                this.ancestorIterator = this.ancestorStack.iterator();
                if (this.ancestorIterator.hasNext()) {
                    this.currentNode = this.ancestorIterator.next();
                    // Codes start out resolved against the outermost chain entry's name base.
                    this.resolveCodes(this.currentNode.getNameBase());
                }

                // For each further entry, descend into the previous entry's first child and test
                // nodes in document order until that entry is reached. Example: chain [P, B, C], P
                // has children A then B, A has child A1; A then A1 are tested, and reaching B
                // moves the walk into B's children.
                for(; this.ancestorIterator.hasNext(); this.currentNode = this.endNode) {
                    this.endNode = this.ancestorIterator.next();
                    DomLocation oldNode = this.currentNode;
                    this.currentNode = (DomLocation)this.currentNode.getFirstChild();
                    // A null first child has no name base to read, so it is skipped here.
                    if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        this.resolveCodes(this.currentNode.getNameBase());
                    }

                    while(!this.endNode.equals(this.currentNode)) {
                        // Both codes must equal the resolved ones, and only element nodes qualify.
                        if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBasePostfixCode() == this.localNameCode && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                            // If getSize gives 2, index is 2 at this node and 1 at the next one
                            // nextNode returns.
                            this.index = this.getSize();
                            return this.currentNode;
                        }

                        oldNode = this.currentNode;
                        this.currentNode = this.nextInDocumentOrder(this.currentNode);
                        if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                            this.resolveCodes(this.currentNode.getNameBase());
                        }
                    }
                }

                this.currentNode = null;
                return this.currentNode;
            }
        }
    }

    @Override
    public DomLocation nextNode() {
        DomLocation oldNode = this.currentNode;
        // Needs a prior restart that returned a node. Codes are resolved before testing, because
        // the step may have left a child that does not lock with its parent.
        this.currentNode = this.nextInDocumentOrder(this.currentNode);
        if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            this.resolveCodes(this.currentNode.getNameBase());
        }

        // Same stretch test as restart, continued from the last returned node up to endNode.
        while(!this.endNode.equals(this.currentNode)) {
            if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBasePostfixCode() == this.localNameCode && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                --this.index;
                return this.currentNode;
            }

            oldNode = this.currentNode;
            this.currentNode = this.nextInDocumentOrder(this.currentNode);
            if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                this.resolveCodes(this.currentNode.getNameBase());
            }
        }

        // Stepping onto endNode may change name base just like any other step, so codes are
        // resolved against it before its children are walked.
        oldNode = this.currentNode;
        this.currentNode = this.endNode;
        if (oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            this.resolveCodes(this.currentNode.getNameBase());
        }

        // Descends along the remaining chain entries as restart does; an exhausted chain ends the
        // set with null.
        while(this.ancestorIterator.hasNext()) {
            this.endNode = this.ancestorIterator.next();
            oldNode = this.currentNode;
            this.currentNode = (DomLocation)this.currentNode.getFirstChild();
            if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                this.resolveCodes(this.currentNode.getNameBase());
            }

            while(!this.endNode.equals(this.currentNode)) {
                if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBasePostfixCode() == this.localNameCode && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                    --this.index;
                    return this.currentNode;
                }

                oldNode = this.currentNode;
                this.currentNode = this.nextInDocumentOrder(this.currentNode);
                if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    this.resolveCodes(this.currentNode.getNameBase());
                }
            }

            this.currentNode = this.endNode;
        }

        this.currentNode = null;
        return this.currentNode;
    }

    @Override
    public int getSize() {
        // Local copies of the codes, so counting never changes localNameCode or uriCode used by
        // the iteration.
        int localCode = 0;
        int nsCode = 0;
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
                    // Resolves codes against the outermost entry, as restart does.
                    localCode = node.getNameBase().get(this.expandedName.getLocalPart());
                    nsCode = node.getNameBase().get(this.expandedName.getNamespaceUri());
                }

                while(ancestorIt.hasNext()) {
                    DomLocation stopNode = ancestorIt.next();
                    DomLocation oldNode = node;
                    node = (DomLocation)node.getFirstChild();
                    // Switches codes on the same steps as restart and nextNode, so the count
                    // agrees with the nodes they return.
                    if (node != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        localCode = node.getNameBase().get(this.expandedName.getLocalPart());
                        nsCode = node.getNameBase().get(this.expandedName.getNamespaceUri());
                    }

                    // Counts matches up to, but not including, stopNode.
                    while(!stopNode.equals(node)) {
                        if (node.getNodeType() == Node.ELEMENT_NODE && ((DomElement)node).getNameBasePostfixCode() == localCode && ((DomElement)node).getNameBaseNamespaceURICode() == nsCode) {
                            ++this.size;
                        }

                        oldNode = node;
                        node = this.nextInDocumentOrder(node);
                        if (node != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                            localCode = node.getNameBase().get(this.expandedName.getLocalPart());
                            nsCode = node.getNameBase().get(this.expandedName.getNamespaceUri());
                        }
                    }

                    // The jump onto stopNode is also a step that may change name base.
                    oldNode = node;
                    node = stopNode;
                    if (oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        localCode = node.getNameBase().get(this.expandedName.getLocalPart());
                        nsCode = node.getNameBase().get(this.expandedName.getNamespaceUri());
                    }
                }

                return this.size;
            }
        }
    }

    // Next node in document order without leaving the subtree of the root node.
    private DomLocation nextInDocumentOrder(DomLocation node) {
        // A childless node climbs through oneUp until a node with a next sibling is found;
        // reaching rootNode returns null.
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
        // The copy keeps only the expanded name; iteration state and cached size start fresh.
        return new NamedFollowingAxis(this.expandedName);
    }
}
