/*
 * Yields, in document order, each element whose namespace code equals uriCode among the nodes
 * lying between the first child of each entry on the start node's oneUp chain and the next chain
 * entry; the local name is not compared. restart maps the context node to a start node, builds the
 * chain outermost first and returns the first match. nextNode resumes the same walk and moves to
 * the next chain entry whenever it reaches endNode. Name codes belong to a name base, so stepping
 * off a MinetraLibraryChildIf node whose locksWithParent is false resolves the codes again against
 * the node stepped to. getSize counts the matches once and caches the count; index counts down
 * from it.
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

public class LocalNameFollowingAxis extends NamedNodeTest {
    /**
     * Holds the start node and its oneUp chain, outermost first. restart builds it and passes it
     * on through ancestorIterator.
     */
    private transient Vector<DomLocation> ancestorStack;
    private transient Iterator<DomLocation> ancestorIterator;
    /**
     * Chain entry that closes the current stretch; the entry itself is never tested.
     */
    private transient DomLocation endNode;

    public LocalNameFollowingAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return this.restart();
    }

    @Override
    public DomLocation restart() {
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

            if (sentinel.equals(this.rootNode)) {
                this.currentNode = null;
                return this.currentNode;
            } else {
                this.currentNode = sentinel;

                for(this.ancestorStack = new Vector<>(); this.currentNode != null; this.currentNode = this.currentNode.oneUp(this.rootNode)) {
                    this.ancestorStack.insertElementAt(this.currentNode, 0);
                }

                this.index = 0;
                this.ancestorIterator = this.ancestorStack.iterator();
                if (this.ancestorIterator.hasNext()) {
                    this.currentNode = this.ancestorIterator.next();
                    // Codes start out resolved against the outermost chain entry's name base.
                    this.resolveCodes(this.currentNode.getNameBase());
                }

                while(this.ancestorIterator.hasNext()) {
                    this.endNode = this.ancestorIterator.next();
                    DomLocation oldNode = this.currentNode;
                    this.currentNode = (DomLocation)this.currentNode.getFirstChild();
                    // Only a step off a child that does not lock with its parent changes name
                    // base. A null first child is skipped here because it has no name base to
                    // read.
                    if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        this.resolveCodes(this.currentNode.getNameBase());
                    }

                    // Tests every node up to the next chain entry. Example: chain [P, E], P has
                    // children D then E, D has a child element F in the wanted namespace; D is
                    // tested first and fails as a non-element or wrong namespace, then F matches
                    // and is returned.
                    while(!this.endNode.equals(this.currentNode)) {
                        if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                            // getSize is computed at the first match, so index starts at the match
                            // count and nextNode lowers it by one per node.
                            this.index = this.getSize();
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
        }
    }

    @Override
    public DomLocation nextNode() {
        DomLocation oldNode = this.currentNode;
        // Needs a prior restart that returned a node. The step off the last returned node may
        // change name base, so codes are resolved before the test.
        this.currentNode = this.nextInDocumentOrder(this.currentNode);
        if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            this.resolveCodes(this.currentNode.getNameBase());
        }

        while(!this.endNode.equals(this.currentNode)) {
            if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                --this.index;
                return this.currentNode;
            }

            oldNode = this.currentNode;
            this.currentNode = this.nextInDocumentOrder(this.currentNode);
            if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                this.resolveCodes(this.currentNode.getNameBase());
            }
        }

        // On reaching endNode the walk jumps onto it. If the node just left does not lock with its
        // parent, codes are resolved against endNode's name base so its children are compared with
        // matching codes.
        oldNode = this.currentNode;
        this.currentNode = this.endNode;
        if (oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            this.resolveCodes(this.currentNode.getNameBase());
        }

        // Descends along the remaining chain entries exactly as restart does; once none are left
        // the set is exhausted.
        while(this.ancestorIterator.hasNext()) {
            this.endNode = this.ancestorIterator.next();
            oldNode = this.currentNode;
            this.currentNode = (DomLocation)this.currentNode.getFirstChild();
            if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                this.resolveCodes(this.currentNode.getNameBase());
            }

            while(!this.endNode.equals(this.currentNode)) {
                if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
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
                // Same chain and walk as restart, counting each element whose namespace code
                // equals the uriCode field as it stands.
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

                    for(node = (DomLocation)node.getFirstChild(); !stopNode.equals(node); node = this.nextInDocumentOrder(node)) {
                        if (node.getNodeType() == Node.ELEMENT_NODE && ((DomElement)node).getNameBaseNamespaceURICode() == this.uriCode) {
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
        return new LocalNameFollowingAxis(this.expandedName);
    }
}
