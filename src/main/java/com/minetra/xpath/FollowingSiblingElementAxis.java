/*
 * Yields the element siblings that come before the context node, in document order, whose
 * local-name and namespace codes match the expanded name. restart resolves the codes against the
 * context node's name base. It then walks next siblings from the first child of the node oneUp
 * gives for the context node, stopping at the context node. nextNode continues that sibling walk.
 * getSize counts the matches by walking previous siblings and caches the count, and index counts
 * down from it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class FollowingSiblingElementAxis extends NamedNodeTest {
    public FollowingSiblingElementAxis(QName2 name) {
        super(name);
    }

    @Override
    public DomLocation firstNode() {
        return this.restart();
    }

    @Override
    public DomLocation restart() {
        // Runs before any comparison so localNameCode and uriCode are taken from the context
        // node's name base.
        this.resolveCodes(this.contextNode.getNameBase());
        this.index = 0;
        // Attribute, namespace, type 301 and type 302 context nodes give an empty set.
        if (this.contextNode.getNodeType() != Node.ATTRIBUTE_NODE && this.contextNode.getNodeType() != MinetraNodeIf.NAMESPACE_NODE && this.contextNode.getNodeType() != 301 && this.contextNode.getNodeType() != 302) {
            if (this.contextNode.equals(this.rootNode)) {
                this.currentNode = null;
                return this.currentNode;
            } else {
                // Walk the siblings from the first child of the parent up to the context node.
                this.currentNode = (DomLocation)this.contextNode.oneUp(this.rootNode).getFirstChild();

                // The context node ends the walk, so only siblings before it are tested. Example:
                // siblings a, text, a, b, then the context; for name a the first a is returned,
                // getSize gives 2, and index is 2 there and 1 at the second a.
                while(!this.contextNode.equals(this.currentNode)) {
                    if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBasePostfixCode() == this.localNameCode && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                        this.index = this.getSize();
                        return this.currentNode;
                    }

                    this.currentNode = (DomLocation)this.currentNode.getNextSibling();
                }

                this.currentNode = null;
                return this.currentNode;
            }
        } else {
            this.currentNode = null;
            return this.currentNode;
        }
    }

    @Override
    public DomLocation nextNode() {
        // currentNode must be a node returned earlier; stepping on from it keeps the walk bounded
        // by the context node.
        this.currentNode = (DomLocation)this.currentNode.getNextSibling();

        while(!this.contextNode.equals(this.currentNode)) {
            if (this.currentNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement)this.currentNode).getNameBasePostfixCode() == this.localNameCode && ((DomElement)this.currentNode).getNameBaseNamespaceURICode() == this.uriCode) {
                --this.index;
                return this.currentNode;
            }

            this.currentNode = (DomLocation)this.currentNode.getNextSibling();
        }

        this.currentNode = null;
        return this.currentNode;
    }

    @Override
    public int getSize() {
        if (this.size != -1) {
            return this.size;
        } else {
            this.size = 0;
            if (this.contextNode.getNodeType() != Node.ATTRIBUTE_NODE && this.contextNode.getNodeType() != MinetraNodeIf.NAMESPACE_NODE && this.contextNode.getNodeType() != 301 && this.contextNode.getNodeType() != 302) {
                if (this.contextNode.equals(this.rootNode)) {
                    return this.size;
                } else {
                    // Codes are looked up from the expanded name against the context node's name
                    // base instead of the resolved fields, so counting does not rely on restart
                    // having run.
                    int localCode = this.contextNode.getNameBase().get(this.expandedName.getLocalPart());
                    int nsCode = this.contextNode.getNameBase().get(this.expandedName.getNamespaceUri());

                    // Walks backwards over the siblings before the context node, counting each
                    // element whose codes match.
                    for(DomLocation node = (DomLocation)this.contextNode.getPreviousSibling(); node != null; node = (DomLocation)node.getPreviousSibling()) {
                        if (node.getNodeType() == Node.ELEMENT_NODE && ((DomElement)node).getNameBasePostfixCode() == localCode && ((DomElement)node).getNameBaseNamespaceURICode() == nsCode) {
                            ++this.size;
                        }
                    }

                    return this.size;
                }
            } else {
                return this.size;
            }
        }
    }

    @Override
    public NodeSet copy() {
        // The copy keeps only the expanded name; context and cached size start fresh.
        return new FollowingSiblingElementAxis(this.expandedName);
    }
}
