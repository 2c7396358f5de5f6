/*
 * Orders DOM locations (nodes, attributes, namespace nodes, points and ranges) by document
 * position, returning BEFORE, EQUALS or AFTER. compareOrder first settles nulls and equality, then
 * dispatches on the pair of node types to a pairwise helper. Mirrored pairs call the same helper
 * with swapped arguments and negate its result. Attributes and namespace nodes are placed through
 * their owner element, points through the node just before them, and ranges through their start
 * point. Two nodes are ordered by lifting the deeper one to the other's depth, climbing both to a
 * common parent and scanning sibling order there. Library parents decide the order of their own
 * children.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the algorithm to compare Dom Nodes
 * for their position in the document.
 */
public final class DomNodeComparator implements Comparator<DomLocation> {

    /**
     * These follow the Comparator sign convention, so multiplying by -1 for a mirrored pair turns
     * BEFORE into AFTER and back.
     */
    public static final int BEFORE = -1;
    public static final int EQUALS = 0;
    public static final int AFTER = +1;

    private static DomNodeComparator nodeComparator;

    /**
     * Creates the shared instance on the first call. The comparator has no instance fields, so
     * every caller can use the same one.
     */
    public static DomNodeComparator getInstance() {
        if (nodeComparator == null) {
            nodeComparator = new DomNodeComparator();
        }
        return nodeComparator;
    }

    private DomNodeComparator() {
    }

    /**
     * Compare to object that implement <code>DomLocation</code>
     * for their relative position in the document.
     */
    public int compare(DomLocation o1, DomLocation o2) {
        return compareOrder(o1, o2);
    }

    public static int compareOrder(DomLocation location1, DomLocation location2) {
		// A null location sorts after any other location. Two nulls also give AFTER, not EQUALS.
		if (location1 == null) {
			return AFTER;
		}
        if (location2 == null) {
            return BEFORE;
		}
		// Equal locations return EQUALS before any document or type lookup.
		if (location1.equals(location2)) {
			return EQUALS;
		}
        
        DomDocument document1 =
            (DomDocument)location1.getOwnerDocument();
        DomDocument document2 =
            (DomDocument)location2.getOwnerDocument();

        // Taken when the owner documents differ and, of the two locations, exactly one is a
        // DomPoint and exactly one is a DomRange, as with a point against a range. Each side is
        // then replaced by its owner document (or by itself when that is null), and the results
        // are compared as nodes.
        if ((document1 != document2)
            && ((location1 instanceof DomPoint)
                ^ (location2 instanceof DomPoint))
            && ((location1 instanceof DomRange)
                ^ (location2 instanceof DomRange)))
        {
            // this is interesting one, points and ranges in different documents,
            // we need this to be sorted properly, so lets just compare the nodes inside
            // these points and ranges

            DomNode node1 = (DomNode)(document1 != null ? document1 : location1);
            DomNode node2 = (DomNode)(document2 != null ? document2 : location2);

            return compareNodeToNodeOrder(node1, node2);
		}
        
		// Each pair of types has one helper with a fixed argument order. A reversed pair swaps the
		// arguments and negates the result. A type1 outside the listed cases is handled like an
		// element.
		short type1 = location1.getNodeType();
		short type2 = location2.getNodeType();
		
		switch (type1) {
            case Node.ELEMENT_NODE :
                switch(type2) {
                    case Node.ELEMENT_NODE :
                        return compareNodeToNodeOrder((DomNode)location1,(DomNode)location2);
                    case Node.ATTRIBUTE_NODE :
                        return compareNodeToAttributeOrder((DomNode)location1,(DomAttr)location2);
                    case MinetraNodeIf.NAMESPACE_NODE :
                        return compareNodeToNamespaceNodeOrder((DomNode)location1,(DomNamespaceNode)location2);
                    case 301 :
                        return compareNodeToPointOrder((DomNode)location1,(DomPoint)location2);
                    case 302 :
                        return compareNodeToRangeOrder((DomNode)location1,(DomRange)location2);
                    default :
                        return compareNodeToNodeOrder((DomNode)location1,(DomNode)location2);
                }
            case Node.ATTRIBUTE_NODE :
                switch(type2) {
                    case Node.ELEMENT_NODE :
                        // Example: for an attribute and its own owner element, the helper returns
                        // BEFORE (owner first), and the negation makes the attribute AFTER.
                        return (-1)*compareNodeToAttributeOrder((DomNode)location2,(DomAttr)location1);
                    case Node.ATTRIBUTE_NODE :
                        return compareAttributeToAttributeOrder((DomAttr)location1,(DomAttr)location2);
                    case MinetraNodeIf.NAMESPACE_NODE :
                        return compareAttributeToNamespaceNodeOrder((DomAttr)location1,(DomNamespaceNode)location2);
                    case 301 :
                        return compareAttributeToPointOrder((DomAttr)location1,(DomPoint)location2);
                    case 302 :
                        return compareAttributeToRangeOrder((DomAttr)location1,(DomRange)location2);
                    default :
                        return (-1)*compareNodeToAttributeOrder((DomNode)location2,(DomAttr)location1);
                }
            case MinetraNodeIf.NAMESPACE_NODE :
                switch(type2) {
                    case Node.ELEMENT_NODE :
                        return (-1)*compareNodeToNamespaceNodeOrder((DomNode)location2,(DomNamespaceNode)location1);
                    case Node.ATTRIBUTE_NODE :
                        return (-1)*compareAttributeToNamespaceNodeOrder((DomAttr)location2,(DomNamespaceNode)location1);
                    case MinetraNodeIf.NAMESPACE_NODE :
                        return compareNamespaceNodeToNamespaceNodeOrder((DomNamespaceNode)location1,(DomNamespaceNode)location2);
                    case 301 :
                        return compareNamespaceNodeToPointOrder((DomNamespaceNode)location1,(DomPoint)location2);
                    case 302 :
                        return compareNamespaceNodeToRangeOrder((DomNamespaceNode)location1,(DomRange)location2);
                    default :
                        return (-1)*compareNodeToNamespaceNodeOrder((DomNode)location2,(DomNamespaceNode)location1);
                }
            case 301 :
                switch(type2) {
                    case Node.ELEMENT_NODE :
                        return (-1)*compareNodeToPointOrder((DomNode)location2,(DomPoint)location1);
                    case Node.ATTRIBUTE_NODE :
                        return (-1)*compareAttributeToPointOrder((DomAttr)location2,(DomPoint)location1);
                    case MinetraNodeIf.NAMESPACE_NODE :
                        return (-1)*compareNamespaceNodeToPointOrder((DomNamespaceNode)location2,(DomPoint)location1);
                    case 301 :
                        return comparePointToPointOrder((DomPoint)location1,(DomPoint)location2);
                    case 302 :
                        return comparePointToRangeOrder((DomPoint)location1,(DomRange)location2);
                    default :
                        return (-1)*compareNodeToPointOrder((DomNode)location2,(DomPoint)location1);
                }
            case 302 :
                switch(type2) {
                    case Node.ELEMENT_NODE :
                        return (-1)*compareNodeToRangeOrder((DomNode)location2,(DomRange)location1);
                    case Node.ATTRIBUTE_NODE :
                        return (-1)*compareAttributeToRangeOrder((DomAttr)location2,(DomRange)location1);
                    case MinetraNodeIf.NAMESPACE_NODE :
                        return (-1)*compareNamespaceNodeToRangeOrder((DomNamespaceNode)location2,(DomRange)location1);
                    case 301 :
                        return (-1)*comparePointToRangeOrder((DomPoint)location2,(DomRange)location1);
                    case 302 :
                        return compareRangeToRangeOrder((DomRange)location1,(DomRange)location2);
                    default :
                        return (-1)*compareNodeToRangeOrder((DomNode)location2,(DomRange)location1);
                }
            default : // type1 must be some other kind of Node by now ...
                switch(type2) {
                    case Node.ELEMENT_NODE :
                        return compareNodeToNodeOrder((DomNode)location1,(DomNode)location2);
                    case Node.ATTRIBUTE_NODE :
                        return compareNodeToAttributeOrder((DomNode)location1,(DomAttr)location2);
                    case MinetraNodeIf.NAMESPACE_NODE :
                        return compareNodeToNamespaceNodeOrder((DomNode)location1,(DomNamespaceNode)location2);
                    case 301 :
                        return compareNodeToPointOrder((DomNode)location1,(DomPoint)location2);
                    case 302 :
                        return compareNodeToRangeOrder((DomNode)location1,(DomRange)location2);
                    default :
                        return compareNodeToNodeOrder((DomNode)location1,(DomNode)location2);
                }
        }
	}
    
	/**
	 * These two nodes have the same parent 
	 * (if own parent is null they are both root nodes).
	 * 
	 */
	private static int compareNodeOrderOnSameLevel(Node node1,Node node2) {
		// Scans forward from node1 through its following siblings. Meeting node2 means node1 comes
		// first, and running off the end means node2 precedes it. Equal nodes give BEFORE, since
		// the first check matches at once.
		Node pointer=node1;
		while (pointer!=null) {
			if (pointer.equals(node2)) {
				return BEFORE;
			}
			pointer=pointer.getNextSibling();
		}
		return AFTER;
	}
	
	/** 
     * Step up from currentNode to its ancestor at a given depth.
     * @param currentNode        node to start from
     * @param targetDepth        level, where this node should point
     * @return the new node
     */
    private static DomNode moveToLevel(DomNode currentNode, int targetDepth, int currentDepth) {
        // Steps up currentDepth minus targetDepth times. For example, depth 5 to target 2 calls
        // oneUp three times. currentDepth must be the node's real level from getNodeLevel.
        while (currentDepth > targetDepth) {
            currentNode=(DomNode)currentNode.oneUp();
            currentDepth--;
        }
        return currentNode;
    }

	private static int compareNodeToNodeOrder(DomNode node1,DomNode node2){
		int result = EQUALS;
		DomNode parent1 = node1.getParentNodeInternal();
		DomNode parent2 = node2.getParentNodeInternal();
        // Nodes with the same parent, or both without one, go straight to the sibling comparison.
        // Otherwise both nodes are first brought to one depth.
        if (parent1==null?parent2!=null:!parent1.equals(parent2)) {
			// level of the nodes is not equal; normalize it first
			int level1 = getNodeLevel(node1);
	        int level2 = getNodeLevel(node2);
	        
	        if (level2>level1) {
	            node2 = moveToLevel(node2,level1,level2);
	            // Lifting node2 landed on node1, so node1 is an ancestor of node2 and comes first.
	            if (node1.equals(node2)) {
	                return BEFORE;
	            }
	        }else if (level2<level1) {
	            node1 = moveToLevel(node1,level2,level1);
	            // node2 is an ancestor of node1 and comes first.
	            if (node2.equals(node1)) {
	                return AFTER;
	            }
			}
			// both nodes are on the same level now; find the point 
			// where they have the same parent
			parent1 = (DomNode)node1.oneUp();
			parent2 = (DomNode)node2.oneUp();
			// Climbs both in step until the parents match. This leaves node1 and node2 as the
			// children of the common ancestor whose sibling order decides. If no common parent
			// exists, the climb ends with both at the top.
			while (parent1!=null && !parent1.equals(parent2)) {
				node1=parent1;
				node2=parent2;				
				parent1=(DomNode)node1.oneUp();
				parent2=(DomNode)node2.oneUp();				
			}
		}
		// Children of a library node are ordered by the library itself rather than by sibling
		// links.
		if (parent1!=null && parent1.getNodeType()==MinetraNodeIf.LIBRARY_NODE) {
			result=((DomLibrary)parent1).compareLibraryChildOrder(node1,node2);
		}else {	
			result=compareNodeOrderOnSameLevel(node1,node2);
		}
		return result;
	}

	private static int getNodeLevel(DomNode aNode) {
        int level = 0;

		// The start node is not counted, so a root has level 0 and its child level 1.
		aNode = (DomNode)aNode.oneUp();
		while (aNode != null) {
			level++;            
			aNode = (DomNode)aNode.oneUp();
		}
		return level;
	}

	private static int compareNodeToAttributeOrder(DomNode node,DomAttr attr) {
		DomElement ownerElement=attr.getOwnerElement();

		// An element precedes its own attributes. When the owner is the node's parent, the node is
		// a child of that element and so follows the attribute. In every other case the owner
		// element's position stands in for the attribute.
		if (ownerElement.equals(node)) {
			return BEFORE;
		}
		if (ownerElement.equals(node.oneUp())) {
			return AFTER;
		}
		return compareNodeToNodeOrder(node, ownerElement);
	}

	private static int compareNodeToNamespaceNodeOrder(DomNode node,DomNamespaceNode namespaceNode) {
		DomNode ownerElement=namespaceNode.getOwnerNode();
		// Same rule as for attributes, with the namespace node's owner element standing in for it.
		if (ownerElement.equals(node)) {
			return BEFORE;
		}
		if (ownerElement.equals(node.oneUp())) {
			return AFTER;
		}				
		return compareNodeToNodeOrder(node,ownerElement);
	}

	private static int compareNodeToPointOrder(DomNode node,DomPoint point) {
        DomNode precedingNode = point.getImmediatelyPrecedingNode();
        // [ToDo] Check if this 'strict' checking is nice
        if (compareOrder(node,precedingNode) <= 0) {
            return BEFORE;
        }
		return AFTER;
	}

	private static int compareNodeToRangeOrder(DomNode node,DomRange range) {
        // A range sorts at its start point.
        return compareNodeToPointOrder(node, range.getStart());
	}

	private static int compareAttributeToAttributeOrder(DomAttr attr1,
												 DomAttr attr2) {
		DomElement owner1 = attr1.getOwnerElement();
		DomElement owner2 = attr2.getOwnerElement();
		// With a shared owner, the attribute map order decides: whichever of the two the scan
		// meets first comes first. With different owners, or if neither attribute is found, the
		// owners are compared.
		if(owner1.equals(owner2)) {
			DomAttrMap attrs = owner1.getAttributes();
			for(int i = 0; i < attrs.getLength(); i++) {
				DomAttr attr = attrs.item(i);
				if(attr1.equals(attr)) return BEFORE;
				if(attr2.equals(attr)) return AFTER;
			}
		} 
		return compareNodeToNodeOrder(owner1,owner2);
	}

	private static int compareAttributeToNamespaceNodeOrder(DomAttr attr,
															DomNamespaceNode namespace) {
		DomElement owner1 = attr.getOwnerElement();
		DomNode owner2 = namespace.getOwnerNode();
		if(owner1.equals(owner2)) {
			// Within one element the namespace node precedes the attribute.
			return AFTER;
		}
		return compareNodeToNodeOrder(owner1,owner2);
	}

	private static int compareAttributeToPointOrder(DomAttr attr,DomPoint point) {
		// can not go beyond the attribute
		return compareNodeToPointOrder(attr,point);
	}

	private static int compareAttributeToRangeOrder(DomAttr attr,DomRange range) {
		// can not go beyond the attribute
		return compareAttributeToPointOrder(attr,range.getStart());
	}

	private static int compareNamespaceNodeToNamespaceNodeOrder(DomNamespaceNode namespace1,
																DomNamespaceNode namespace2) {
		DomNode owner1 = namespace1.getOwnerNode();
		DomNode owner2 = namespace2.getOwnerNode();
		if(owner1.equals(owner2)) {
            
            // The element's namespace declarations are walked in attribute order and matched by
            // node name. The first of the two names reached comes first, and if neither is found
            // the owners are compared.
            for (Iterator<DomNamespaceNode> i=((DomElement)owner1).getNamespaceNodesIterator(); i.hasNext(); ) {
				DomNamespaceNode n=i.next();
				if (namespace1.getNodeName().equals(n.getNodeName())) {
					return BEFORE;
				}
				if (namespace2.getNodeName().equals(n.getNodeName())) {
					return AFTER;
				}
			}
		}
		return compareNodeToNodeOrder(owner1,owner2);
	}

	private static int compareNamespaceNodeToPointOrder(DomNamespaceNode namespace,DomPoint point) {
		return compareNodeToPointOrder(namespace,point);
	}

	private static int compareNamespaceNodeToRangeOrder(DomNamespaceNode namespace,DomRange range) {
		return compareNamespaceNodeToPointOrder(namespace,range.getStart());
	}

	private static int comparePointToPointOrder(DomPoint point1,DomPoint point2) {
        DomNode precedingNode1 = point1.getImmediatelyPrecedingNode();
        DomNode precedingNode2 = point2.getImmediatelyPrecedingNode();
        // Points with different preceding nodes are ordered by those nodes through compareOrder.
        if (precedingNode1.equals(precedingNode2)) {
            // Only point1's type is checked. Any type other than 0 with a shared preceding node
            // counts as EQUALS.
            if (point1.getPointType() == 0) {
                // this means that both points are s inside of the same
                // node, and since they are maintained in ascending order,
                // point with the lower index is higher in document order
                int index1 = point1.getIndex();
                int index2 = point2.getIndex();
                if (index1 == index2) {
                    return EQUALS;
                } else {
                    // For example, indexes 7 and 3 give AFTER, and 3 and 7 give BEFORE.
                    return (index1 > index2) ? AFTER : BEFORE;
                }
                
            }

            return EQUALS;
        }
        
        return compareOrder(precedingNode1, precedingNode2);
	}

	private static int comparePointToRangeOrder(DomPoint point,DomRange range) {
		return comparePointToPointOrder(point,range.getStart());
	}

	private static int compareRangeToRangeOrder(DomRange range1,DomRange range2) {
        // Ranges sort by start point. A tie is broken by the end points, so two ranges with the
        // same start compare as their ends do.
        int compareStartPoints
            = comparePointToPointOrder(range1.getStart(), range2.getStart());

        if (compareStartPoints != EQUALS) {
            return compareStartPoints;
        }

        return comparePointToPointOrder(range1.getEnd(), range2.getEnd());
	}	
}
