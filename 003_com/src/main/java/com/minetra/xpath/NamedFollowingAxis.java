package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomNodeLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * Yields the elements named by expandedName that come before the start node in document order
 * within rootNode. The start node's own ancestors are skipped. Positions count down: with three
 * matches, index is 3, 2, then 1.
 */
public class NamedFollowingAxis extends NamedNodeTest {
    /**
     * Ancestor chain of the start node, outermost first, ending with the start node itself. Each
     * adjacent pair bounds one segment of the walk.
     */
    private transient Vector<DomNodeLocation> ancestorStack;
    private transient Iterator<DomNodeLocation> ancestorIterator;
    /**
     * Ancestor that closes the current segment; the walk of a segment stops when it reaches this
     * node.
     */
    private transient DomNodeLocation endNode;

    public NamedFollowingAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomNodeLocation firstNode() {
        return this.restart();
    }

    @Override
    public DomNodeLocation restart() {
        // A context node equal to rootNode has nothing before it inside the root, so the result is
        // empty.
        if (this.contextNode.equals(this.rootNode)) {
            this.currentNode = null;
            return this.currentNode;
        } else {
            // Nodes outside the regular child tree start from the node that holds them.
            DomNodeLocation sentinel;
            if (this.contextNode.getNodeType() == 301) {
                sentinel = this.contextNode.getHostNode();
            } else if (this.contextNode.getNodeType() == 302) {
                sentinel = this.contextNode.getContainer().getHostNode();
            } else if (this.contextNode.getNodeType() == 2) {
                sentinel = ((DomAttr)this.contextNode).getOwnerLocation();
            } else if (this.contextNode.getNodeType() == 202) {
                sentinel = (DomNodeLocation)this.contextNode.getParentNode();
            } else {
                sentinel = this.contextNode;
            }

            // The result is also empty when the node holding an attribute or other outside node is
            // rootNode itself.
            if (sentinel.equals(this.rootNode)) {
                this.currentNode = null;
                return this.currentNode;
            } else {
                this.currentNode = sentinel;

                // Built by prepending, so entry 0 is the outermost ancestor getParentWithin
                // reaches and the last entry is the start node.
                for(this.ancestorStack = new Vector<>(); this.currentNode != null; this.currentNode = this.currentNode.getParentWithin(this.rootNode)) {
                    this.ancestorStack.insertElementAt(this.currentNode, 0);
                }

                this.index = 0;
                this.ancestorIterator = this.ancestorStack.iterator();
                if (this.ancestorIterator.hasNext()) {
                    this.currentNode = this.ancestorIterator.next();
                    // Name codes are looked up per name table, so they are resolved against the
                    // outermost ancestor before the first comparison.
                    this.resolveCodes(this.currentNode.getNameTable());
                }

                // Each pass walks from the first child of one ancestor up to the next ancestor,
                // then continues from that ancestor. The first child is never null because the
                // next ancestor is one of its children.
                for(; this.ancestorIterator.hasNext(); this.currentNode = this.endNode) {
                    this.endNode = this.ancestorIterator.next();
                    DomNodeLocation oldNode = this.currentNode;
                    this.currentNode = (DomNodeLocation)this.currentNode.getFirstChild();
                    // Leaving a library child whose locksWithParent() is false resolves the codes
                    // again against the next node's name table.
                    if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        this.resolveCodes(this.currentNode.getNameTable());
                    }

                    // This ends because the next ancestor lies later in document order inside the
                    // same subtree, so nextInDocumentOrder reaches it before it can return null.
                    while(!this.endNode.equals(this.currentNode)) {
                        if (this.currentNode.getNodeType() == 1 && ((DomElement)this.currentNode).getLocalNameCode() == this.localNameCode && ((DomElement)this.currentNode).getNamespaceUriCode() == this.uriCode) {
                            // getSize uses local codes and never calls resolveCodes, so counting
                            // here leaves the walk's codes untouched.
                            this.index = this.getSize();
                            return this.currentNode;
                        }

                        oldNode = this.currentNode;
                        this.currentNode = this.nextInDocumentOrder(this.currentNode);
                        if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                            this.resolveCodes(this.currentNode.getNameTable());
                        }
                    }
                }

                this.currentNode = null;
                return this.currentNode;
            }
        }
    }

    /**
     * Resumes the segment held in endNode and ancestorIterator. It is only valid after restart has
     * returned a node.
     */
    @Override
    public DomNodeLocation nextNode() {
        DomNodeLocation oldNode = this.currentNode;
        this.currentNode = this.nextInDocumentOrder(this.currentNode);
        if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            this.resolveCodes(this.currentNode.getNameTable());
        }

        while(!this.endNode.equals(this.currentNode)) {
            if (this.currentNode.getNodeType() == 1 && ((DomElement)this.currentNode).getLocalNameCode() == this.localNameCode && ((DomElement)this.currentNode).getNamespaceUriCode() == this.uriCode) {
                // Each later match is one position lower; the last of N matches has index 1.
                --this.index;
                return this.currentNode;
            }

            oldNode = this.currentNode;
            this.currentNode = this.nextInDocumentOrder(this.currentNode);
            if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                this.resolveCodes(this.currentNode.getNameTable());
            }
        }

        // The segment is finished, so the walk resumes at the ancestor that closed it. Codes are
        // resolved again if the node just left was a library child that does not lock with its
        // parent.
        oldNode = this.currentNode;
        this.currentNode = this.endNode;
        if (oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            this.resolveCodes(this.currentNode.getNameTable());
        }

        while(this.ancestorIterator.hasNext()) {
            this.endNode = this.ancestorIterator.next();
            oldNode = this.currentNode;
            this.currentNode = (DomNodeLocation)this.currentNode.getFirstChild();
            if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                this.resolveCodes(this.currentNode.getNameTable());
            }

            while(!this.endNode.equals(this.currentNode)) {
                if (this.currentNode.getNodeType() == 1 && ((DomElement)this.currentNode).getLocalNameCode() == this.localNameCode && ((DomElement)this.currentNode).getNamespaceUriCode() == this.uriCode) {
                    --this.index;
                    return this.currentNode;
                }

                oldNode = this.currentNode;
                this.currentNode = this.nextInDocumentOrder(this.currentNode);
                if (this.currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    this.resolveCodes(this.currentNode.getNameTable());
                }
            }

            this.currentNode = this.endNode;
        }

        this.currentNode = null;
        return this.currentNode;
    }

    /**
     * Counts matches with the same segment walk as restart and caches the result. A size of -1
     * means not yet counted.
     */
    @Override
    public int getSize() {
        int localCode = 0;
        int nsCode = 0;
        if (this.size != -1) {
            return this.size;
        } else if (this.contextNode.equals(this.rootNode)) {
            this.size = 0;
            return this.size;
        } else {
            this.size = 0;
            DomNodeLocation start;
            if (this.contextNode.getNodeType() == 301) {
                start = this.contextNode.getHostNode();
            } else if (this.contextNode.getNodeType() == 302) {
                start = this.contextNode.getContainer().getHostNode();
            } else if (this.contextNode.getNodeType() == 2) {
                start = ((DomAttr)this.contextNode).getOwnerLocation();
            } else if (this.contextNode.getNodeType() == 202) {
                start = (DomNodeLocation)this.contextNode.getParentNode();
            } else {
                start = this.contextNode;
            }

            if (start.equals(this.rootNode)) {
                this.size = 0;
                return this.size;
            } else {
                DomNodeLocation node = start;
                Vector<DomNodeLocation> ancestors = new Vector<>();

                for(; node != null; node = node.getParentWithin(this.rootNode)) {
                    ancestors.insertElementAt(node, 0);
                }

                Iterator<DomNodeLocation> ancestorIt = ancestors.iterator();
                if (ancestorIt.hasNext()) {
                    node = ancestorIt.next();
                    // Local copies of the codes, resolved at the same points as in the walk, so
                    // the iterator's own codes are not replaced.
                    localCode = node.getNameTable().get(this.expandedName.getLocalPart());
                    nsCode = node.getNameTable().get(this.expandedName.getNamespaceUri());
                }

                while(ancestorIt.hasNext()) {
                    DomNodeLocation stopNode = ancestorIt.next();
                    DomNodeLocation oldNode = node;
                    node = (DomNodeLocation)node.getFirstChild();
                    if (node != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        localCode = node.getNameTable().get(this.expandedName.getLocalPart());
                        nsCode = node.getNameTable().get(this.expandedName.getNamespaceUri());
                    }

                    while(!stopNode.equals(node)) {
                        if (node.getNodeType() == 1 && ((DomElement)node).getLocalNameCode() == localCode && ((DomElement)node).getNamespaceUriCode() == nsCode) {
                            ++this.size;
                        }

                        oldNode = node;
                        node = this.nextInDocumentOrder(node);
                        if (node != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                            localCode = node.getNameTable().get(this.expandedName.getLocalPart());
                            nsCode = node.getNameTable().get(this.expandedName.getNamespaceUri());
                        }
                    }

                    // After a segment, counting continues at the ancestor that closed it.
                    oldNode = node;
                    node = stopNode;
                    if (oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                        localCode = node.getNameTable().get(this.expandedName.getLocalPart());
                        nsCode = node.getNameTable().get(this.expandedName.getNamespaceUri());
                    }
                }

                return this.size;
            }
        }
    }

    // Next node in document order without leaving the subtree of the root node.
    private DomNodeLocation nextInDocumentOrder(DomNodeLocation node) {
        if (node.hasChildNodes()) {
            return (DomNodeLocation)node.getFirstChild();
        } else {
            // Climbs until some ancestor has a next sibling. Reaching rootNode ends the walk with
            // null instead of leaving the root's subtree.
            for(; !node.equals(this.rootNode); node = node.getParentWithin(this.rootNode)) {
                if (node.getNextSibling() != null) {
                    return (DomNodeLocation)node.getNextSibling();
                }
            }

            return null;
        }
    }

    /**
     * The new iterator gets the same name; none of this iterator's walk state is carried over.
     */
    @Override
    public NodeSet copy() {
        return new NamedFollowingAxis(this.expandedName);
    }
}
