/*
 * Walks a sequence of root nodes for a path step and holds one at a time as the current node for
 * subclasses to evaluate. The nodes come from the given parent's children or, when the parent is
 * null, from the supplied library-root iterator. The constructor moves to the first usable node
 * and only then calls prepare, so prepare implementations can rely on getCurrent.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

abstract class AbstractLibraryRootResults extends PathStepIterator {
  /**
   * The node subclasses evaluate next; null once the iterator is exhausted.
   */
  private NodeItem current;
  private Iterator<? extends XQueryValue> rootIterator;

  public AbstractLibraryRootResults(PathExpr2 pathExpr, QueryContext2 context,
                            NodeItem parent, Iterator<? extends XQueryValue> libraryRoots,
                            PredicateHolder[] preds, boolean ordered,
                            OrderInfoHolder orderInstruction, PrintWriter queryPlanDebug) {
    super(pathExpr, context, preds, ordered, orderInstruction, queryPlanDebug);
    if (parent != null) {
      // Without ordering, the children are walked in the unordered listing.
      rootIterator = ordered?parent.getChildren():parent.getChildrenUnordered();
    } else {
      rootIterator = libraryRoots;
    }
    // advance must run before prepare, since prepare implementations read getCurrent.
    advance();
    prepare();
  }

  /**
   * moves to the next node item, skipping non-searchable nodes of type 201
   */
  protected NodeItem advance() {
    current = null;
    while (rootIterator.hasNext()) {
      XQueryValue value = rootIterator.next();
      // Items that are not nodes are passed over without touching current.
      if (!(value instanceof NodeItem)) {
        continue;
      }
      current = (NodeItem) value;
      if (current.getNodeType() == MinetraNodeIf.LIBRARY_NODE &&
          current.isNonSearchable()) {
        // Reset so that, if the iterator runs out right after a skipped node, advance returns null
        // rather than the skipped node.
        current = null;
      } else {
        break;
      }
    }
    return current;
  }

  protected NodeItem getCurrent() {
    return current;
  }
}
