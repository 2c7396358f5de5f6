/*
 * Finds the nodes under a root that an index of a given type maps to a key, in two phases. Phase
 * one climbs from the root through its parents to the first container holding such an index and
 * yields its hits under the root, at most one per owner document; if no ancestor has the index and
 * the root is a document, its element with that id is the only result. Phase two walks the root's
 * subtree in document order and yields every hit of each indexed container and the id match of
 * each unindexed document. firstMatch restarts the search, while nextMatch continues from the
 * stored container, cursor and phase.
 */
package com.minetra.core.index;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.NodeCursor;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Document;

public class IndexTreeWalker implements MinetraTreeWalkerIf {
  com.minetra.dom.DomLibraryChild rootNode;
  String key;
  int indexType;
  DomNode current;
  
  // current container
  DomLibraryChild container;

  NodeCursor  nodeIterator;

  /**
   * True while results come from an index on the root or an ancestor; false once the descendant
   * walk has begun.
   */
  private boolean inFirstPhase = true;

  /**
   * Once set, nextMatch returns null at once until init clears it.
   */
  private boolean exhausted;

  /**
   * 
   * @param key the search key
   */
  public IndexTreeWalker(DomNode rootNode, String key, int indexType) {
    // A root that is not a DomLibraryChild fails here with a ClassCastException.
    this.rootNode = (com.minetra.dom.DomLibraryChild) rootNode;
    this.key = key;
    this.indexType = indexType;
    init();
  }

  public DomNode getRootNode() {
    return rootNode;
  }

  private void init() {
    inFirstPhase = true;
    exhausted = false;
    current = null;
    container = rootNode;
    nodeIterator = null;
  }

  public DomNode nextMatch() {
    if (exhausted) {
      return null;
    }

    if (nodeIterator != null) {
      // The phase-one cursor skips hits from the same document as the previous match.
      if (inFirstPhase) {
        current = nextIndexedNode();
        if (current == null) {
          exhausted = true;
        }
        return current;
      } else if (nodeIterator.hasNext()) {
        // In phase two, every remaining hit of the current container's cursor is returned, with no
        // per-document filtering.
        current = nodeIterator.next();
        return current;
      }
    }

    // Only the first call after init reaches this block in phase one; later calls either use the
    // cursor or are already in phase two.
    if (current == null && inFirstPhase) {
      DomNode nextNode = findNextIndexedContainer();
      if (nextNode != null) {
        current = nextNode;
        return current;
      } else if (exhausted) {
        return null;
      } else if (container instanceof DomDocument) {
        DomElement element = ((DomDocument)container).getElementById(key);
        if (element != null) {
          current = element;
          exhausted = true;
          return current;
        }
      }
      // With no ancestor index and no id match, the search falls through to the subtree walk in
      // this same call.
      inFirstPhase = false;
    }

    if (!inFirstPhase) {
      DomNode nextNode = nextDescendantMatch();
      if (nextNode != null) {
        current = nextNode;
        return current;
      }
      exhausted = true;
    }
    return null;
  }

  public DomNode previousMatch() {
    return null;
  }

  public DomNode lastMatch() {
    DomNode lastElement = currentMatch();
    // Continues from the current position rather than restarting, and keeps the last match
    // reached, or the current one if none remain.
    while (nextMatch() != null) {
      lastElement = currentMatch();
    }
    return lastElement;
  }

  public DomNode firstMatch() {
    init();
    return nextMatch();
  }

  public DomNode currentMatch() {
    return current;
  }

  /**
   * Searches the containers, starting at the current one, for an index of
   * this type and returns its first match.
   * @return first match or null
   */
  private DomNode findNextIndexedContainer()
  {
    while (container != null) {
      BaseIndex2 index = currentIndex();
      if (index != null) {
        nodeIterator = index.nodesFor(key);
        // The assignment makes the hit the current match, which nextIndexedNode needs on later
        // calls.
        if (nodeIterator != null && (current = nextIndexedNode()) != null) {
          return current;  // first match found
        }
        // An index with no hit under the root ends the whole walk, and the descendants are never
        // searched.
        exhausted = true;
        return null;  // nothing found, this walker is exhausted
      }
      container = container.getParentNode();
    }
    // Restarts from the root so that phase two walks its subtree.
    container = rootNode;
    return null;  // no container found, move on to phase 2
  }

  /**
   * Walks the nodes after the current container and returns the first match
   * of the next container having an index of this type or, for a document
   * without such an index, a matching element of that document.
   */
  private DomNode nextDescendantMatch() {
    DomNode nextNode;

    while ((nextNode = nextNodeAfter(container)) != null) {
      if ((nextNode instanceof com.minetra.dom.DomLibraryChild)) {
        container = (com.minetra.dom.DomLibraryChild) nextNode;
        BaseIndex2 index = currentIndex();
        if (index != null) {
          nodeIterator = index.nodesFor(key);
          // An empty cursor moves on, and because nodeIterator stays set, the next step skips this
          // container's subtree.
          if (nodeIterator != null && nodeIterator.hasNext()) {
            return nodeIterator.next();
          }
          continue;
        }
        else {
          // check if the next node is a document containing a matching element
          if (nextNode instanceof DomDocument) {
            DomElement element = ((DomDocument)nextNode).getElementById(key);
            if (element != null)
              return element;
          }
        }
      }
    }

    return null;
  }

  private DomNode nextNodeAfter(DomNode node) {
    // A document was already searched by id, and a set cursor means an index covered the subtree,
    // so the descendants are skipped. Clearing the cursor stops the next unindexed container from
    // being skipped too.
    if (node instanceof DomDocument || nodeIterator != null) {
      nodeIterator = null;
      return node.getNextNodeInDocOrderSkipDescendants(rootNode);
    }

    return node.getNextNodeInDocOrder(rootNode);
  }

  private DomNode nextIndexedNode() {
    // With hits a1 and a2 in document A and b1 in document B, successive calls return a1 and then
    // b1; a2 is dropped because it shares A with a1.
    boolean firstElement = current == null;
    Document previousDoc = firstElement ? null : current.getOwnerDomDocument();
    while (nodeIterator.hasNext()) {
      DomNode cur = nodeIterator.next();
      // An ancestor's index can hold nodes outside the root's subtree, and those are passed over.
      if (!cur.hasAncestor(rootNode))
        continue;
      if (firstElement || cur.getOwnerDomDocument() != previousDoc) {
        return cur;
      }
    }
    return null;
  }

  private BaseIndex2 currentIndex() {
    // A container without an index list yields null, so callers treat it as unindexed.
    MinetraIndexList indexList = container.getIndexList();
    if (indexList != null) {
      return indexList.getIndex(indexType);
    }
    return null;
  }

  @Override
  public MinetraNodeIf currentNode() {
    return currentMatch();
  }

  @Override
  public MinetraNodeIf firstNode() {
    return firstMatch();
  }

  @Override
  public MinetraNodeIf lastNode() {
    return lastMatch();
  }

  @Override
  public MinetraNodeIf previousNode() {
    return previousMatch();
  }

  @Override
  public MinetraNodeIf nextNode() {
    return nextMatch();
  }

  @Override
  public MinetraNodeIf getRoot() {
    return getRootNode();
  }
}
