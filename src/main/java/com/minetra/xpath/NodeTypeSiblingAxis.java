/*
 * Iterates the siblings following the context node that have the type given to the constructor; a
 * text request also takes CDATA sections. restart finds the first match and sets index, and
 * nextNode steps on from currentNode. getSize counts with a separate scan cached in size.
 * Attribute, namespace and root contexts produce an empty set.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class NodeTypeSiblingAxis extends TypedNodeSet {

    public NodeTypeSiblingAxis(short nodeType) {
        super(nodeType);
    }

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {

        index = 0;
        // Such contexts yield an empty set without their siblings being read.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            currentNode = null;
            return currentNode;
        }
        if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        currentNode = (DomLocation) contextNode.getNextSibling();
        while (currentNode != null) {
            short cType = currentNode.getNodeType();
            // For Node.TEXT_NODE the siblings text, CDATA, element give two matches, at index 1
            // and 2.
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++index;
                    break;
                }
            } else {
                if (cType == nodeType) {
                    ++index;
                    break;
                }
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public DomLocation nextNode() {

        // Starts after the last match, so restart must have returned a node first.
        currentNode = (DomLocation) currentNode.getNextSibling();
        while (currentNode != null) {
            short cType = currentNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++index;
                    break;
                }
            } else {
                if (cType == nodeType) {
                    ++index;
                    break;
                }
            }
            currentNode = (DomLocation) currentNode.getNextSibling();
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        // A size of -1 means the count has not been taken yet; later calls return the cached
        // value.
        if (size != -1) {
            return size;
        }
        size = 0;

        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            return size;
        }
        if (contextNode.equals(rootNode)) {
            return size;
        }

        DomLocation cNode = (DomLocation) contextNode.getNextSibling();
        while (cNode != null) {
            short cType = cNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++size;
                }
            } else {
                if (cType == nodeType) {
                    ++size;
                }
            }
            cNode = (DomLocation) cNode.getNextSibling();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        // Only the node type is carried over; the copy needs setContext before use.
        return new NodeTypeSiblingAxis(nodeType);
    }

}
