package com.minetra.dom;

import org.w3c.dom.Node;

/* 
 * DomNotOptimizedElementsByTagNameWalker walks the elements with a given tag name
 * in document order. When it crosses into a library child it uses the
 * getElementsByTagNameWalkerNS walker of that node for its subtree.
 */
final class DomNotOptimizedElementsByTagNameWalker extends DomElementsByTagNameWalker {
    /**
     * The library child whose nested walker is active. It is cleared once the walk resumes after
     * that child.
     */
    private DomNode         currentContext;
    /**
     * Set when the current search entered a new library child and created a nested walker for it.
     */
    private boolean               newWalker;
	private DomElement             currentElement;
    DomElementsByTagNameWalker nestedWalker;

    DomNotOptimizedElementsByTagNameWalker(DomNode rootNode,
                                           String name,
                                           String namespaceURI) {
        super(rootNode,name,namespaceURI);
        init();
    }    

    void init() {
        currentContext=null;
        nestedWalker=null;
        currentElement=null;
    }

    DomElement getCurrentElement() {
        return currentElement;
    }
    
    // this method returns next document ordered element which has the same tag
    // NOTE: elements from the included libraries (of the project) are also iterated on
    // if some element from the included library has the name by which we iterate we will walk over
    // that library to extract that element
    DomNode getNextNode() {
        // First call: the name codes are computed once, then the walk starts at the root.
        if (currentElement==null) {
            if (!hasCode()) {
                setCodes();
            }
            return getNextElementInDocOrder(rootNode,rootNode);
        }else {
            if (nestedWalker!=null) {
                // we are walking into the library tree using the own walker
                DomNode element=nestedWalker.nextNode();
                if (element!=null) {
                    currentElement=(DomElement)element;
                    return element;
                }else {
                    // Reset so the search below can show whether it opened another library.
                    newWalker=false;
                    if (currentContext==null) {
                        // we walked out of the tree, but it there is no any more
                        // marked trees which want to be walked on
                        return null;
                    }
                    DomNode nextElement=getNextElementInDocOrder(currentContext,rootNode);
                    // The nested walker is kept only when the search just entered a new library.
                    if (!newWalker && nextElement!=null) {
                        // this means that there are no more libraries to walk on,
                        // but we have some marked elements from which we just
                        // exited so they can not have any nested libraries
                        nestedWalker=null;
                    }
                    return nextElement;
                }
            }else {
                return getNextElementInDocOrder(currentElement,rootNode);
            }
        }
    }


    public DomNode previousNode() {
        // Before any forward step there is no position, so walking back returns null.
        if (currentElement==null) {
            // maybe not the best solution, just do not go backwards if we did not iterate anywhere
            return null;
        }
        if (nestedWalker!=null) {
            // we are walking into the library tree using the own walker
            DomNode element=nestedWalker.previousNode();
            if (element!=null) {
                currentElement=(DomElement)element;
                return element;
            }else {
                DomNode nextElement=getPreviousElementInDocOrder(currentContext,rootNode);
                if (nextElement!=null) {
                    nestedWalker=null;
                }else {
                    // we have some marked elements from which we just
                    // exited so they can not have any nested libraries
                    // BUT we have to check the library that we exited from so we
                    // get element from the library itself
                    // ignore the currentContext parameter
                    if (currentContext==null) {
                        nextElement=getPreviousElementInDocOrder(currentElement,rootNode);
                    }
                }
                return nextElement;
            }
        }else {
            return getPreviousElementInDocOrder(currentElement,rootNode);
        }
    }

    
	private DomElement getNextElementInDocOrder(DomNode startPoint,DomNode root) {
		DomNode node=null;
        // Resuming after a library child skips its subtree, which the nested walker already
        // covered. Clearing currentContext makes this happen only once.
        if ((currentContext!= null) &&
            (startPoint instanceof DomLibraryChild) &&
            (startPoint == currentContext)) {
            // we check only for library micro nodes to prevent subtree from being skipped
            // this enables nested trees to be walked over from the library descending nodes (mainly zeros)
            node=startPoint.getNextNodeInDocOrderSkipDescendants(root);
            // this means that we have to walk on subtree containing this context
            // this is done only once, first
            currentContext=null;

		}else {
			node=startPoint.getNextNodeInDocOrder(root);
		}		
		while (node!=null) {
            // Library children that lock with their parent are walked as ordinary nodes. Any other
            // library child gets its own walker.
            if (node instanceof DomLibraryChild && !((DomLibraryChild)node).locksWithParent()) {
                // we crossed into some library /use the recursive walker to get that element
                newWalker=true;
                // save the context for walker nesting
                currentContext=node;
                nestedWalker=((DomLibraryChild)currentContext).getElementsByTagNameWalkerNS(namespaceURI,name);
                Node nestedNode=null;
                // obtain the first node from it
                if ((nestedNode=nestedWalker.nextNode())!=null) {
                    currentElement=(DomElement)nestedNode;
                    return currentElement;
                } else {
                    // see in which part of subtree that starting point is (it is not inside the library)
                    nestedWalker=null;
                    // go to the element that follows the current library child node
                    return getNextElementInDocOrder(currentContext,root);
                }
			}else if (node instanceof DomElement && sameNameByCode((DomElement) node)) {
                currentElement=(DomElement)node;
				return currentElement;
			}
			node=node.getNextNodeInDocOrder(root);
		}
		return null;
	}

	private DomElement getPreviousElementInDocOrder(DomNode startPoint,DomNode root) {
        // A null start gives null.
        if (startPoint == null) {
            return null;
        }
        DomNode node=startPoint.getPreviousNodeInDocOrder(root);
		while (node!=null) {
			// Backward steps match by name string, while forward steps match by the precomputed
			// code.
			if (node instanceof DomElement && sameNameByString((DomElement)node)) {
                currentElement=(DomElement)node;
				return currentElement;
			}
			node=node.getPreviousNodeInDocOrder(root);
		}
		return null;
	}
}
