package com.minetra.dom;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Abstraction for iterating over all nodes of the version tree.
 * The {@link #traverse(DomDocument, NodeVisitor)} method visits the document, the roots of its
 * deleted versions and every node reachable from them, visiting each node at most once.
 */
public class VersionedDomDocumentTraversal {
  public enum Type {
    VISIT_NODE,
    SIBLINGS_PROCESSED,
    CHILD_PROCESSED
  }

  /**
   * pending holds the current level and deferred holds the next. Children only become pending once
   * the current level is drained.
   */
  private final Queue<TraversalEntry> pending = new LinkedList<>();
  private final Queue<TraversalEntry> deferred = new LinkedList<>();
  /**
   * Nodes are identified by page and slot, so two objects for the same stored node count as one.
   */
  private final LongOpenHashSet visited = new LongOpenHashSet();

  /**
   * Traverses {@code document} level by level. Siblings and linked version entries are processed
   * before the children, which are deferred to the next level.
   * <p>
   * For every node that is encountered for the first time
   * {@link NodeVisitor#visitDomNode(DomNode)} is called. After that,
   * {@link NodeVisitor#siblingsProcessed(DomNode)} is called for the node once its queued siblings
   * are processed, and {@link NodeVisitor#childrenProcessed(DomNode)} once its children are processed.
   *
   * @param document The document to traverse
   * @param visitor  The visitor to call
   */
  public void traverse(DomDocument document, NodeVisitor visitor) {
    // The document itself is never added to the visited set.
    visitor.visitDomNode(document);

    // visit the roots of deleted versions and queue their subtrees
    for (DeletedVersion root : document.deletedVersions()) {
      visitor.visitVersionRoot(root);
      DomNode first = root.firstChild();
      if (first != null) {
        pending.add(new TraversalEntry(first, Type.VISIT_NODE));
        // completed when the subtree from the deleted root is traversed
        pending.add(new TraversalEntry(root, Type.CHILD_PROCESSED));
      }
    }

    while (true) {
      if (pending.isEmpty()) {
        // continue with the deferred children
        pending.addAll(deferred);
        deferred.clear();
        if (pending.isEmpty()) {
          // done
          return;
        }
      }
      TraversalEntry candidate = pending.poll();
      DomNode node = candidate.getNode();
      long ps = node.getPageAndSlot();
      // Markers bypass the visited check. They are only queued for nodes that were visited for the
      // first time.
      if (candidate.getType() == Type.SIBLINGS_PROCESSED) {
        visitor.siblingsProcessed(node);
        // Don't recurse
        continue;
      } else if (candidate.getType() == Type.CHILD_PROCESSED) {
        visitor.childrenProcessed(node);
        // Don't recurse
        continue;
      }

      // A node that was already visited is skipped
      if (!visited.contains(ps)) {
        visited.add(ps);
        visitor.visitDomNode(node);

        // Version entries are either a list, whose entries without a node are skipped, or a single
        // node.
        DomNode next = node.getVersionEntries();
        if (next instanceof VersionEntryList) {
          VersionEntryList list = (VersionEntryList) next;
          int numEntries = list.size();
          for (int i = 0; i < numEntries; i++) {
            VersionEntry entry = list.getEntry(i);
            if (entry.getNode() != null) {
              pending.add(new TraversalEntry(entry.getNode(), Type.VISIT_NODE));
            }
          }
        } else if (next != null) {
          pending.add(new TraversalEntry(next, Type.VISIT_NODE));
        }
        // The node's marker is queued after its version entries, so it is handled once those
        // entries have been dequeued.
        pending.add(new TraversalEntry(node, Type.SIBLINGS_PROCESSED));

        DomNode first = node.getFirstChild();
        if (first != null) {
          // Children wait for the next level, which gives the breadth-first order.
          deferred.add(new TraversalEntry(first, Type.VISIT_NODE));
          // completed when the subtree rooted at `first` is traversed
          deferred.add(new TraversalEntry(node, Type.CHILD_PROCESSED));
        }
      }
    }
  }

  /**
   * A queued node together with the kind of processing it is queued for.
   */
  private static class TraversalEntry {
    private final DomNode node;
    private final Type type;

    public TraversalEntry(DomNode node, Type type) {
      this.node = node;
      this.type = type;
    }

    public DomNode getNode() {
      return node;
    }

    public Type getType() {
      return type;
    }
  }
}
