/*
 * Concatenates the path-expression results of each searchable library root that the base class
 * supplies. prepare opens an evaluation of the first root. nextItem drains that evaluation, then
 * advances to the next root and opens it, until the roots run out.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

final class LibraryRootResults extends AbstractLibraryRootResults {
  private ResultSequence resultIterator;

  LibraryRootResults(PathExpr2 pathExpr, QueryContext2 context,
                   NodeItem parent, Iterator<? extends XQueryValue> libraryRoots,
                   PredicateHolder[] preds, boolean ordered,
                   OrderInfoHolder orderInstruction, PrintWriter queryPlanDebug) {
    super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInstruction, queryPlanDebug);
  }

  @Override
  public XQueryValue nextItem() {
    // Null here means the constructor found no usable root, so the sequence is empty.
    if (resultIterator == null) {
      return null;
    }
    for (;;) {
      XQueryValue value = resultIterator.nextItem();
      if (value != null) {
        return value;
      }
      // The cursor moves on only when the current root's results are exhausted; a root with no
      // results is passed over within the same loop.
      advance();
      if (getCurrent() == null) {
        return null;
      }
      openCurrent();
    }
  }

  private void openCurrent() {
    NodeItem current = getCurrent();
    if (current != null) {
      resultIterator = pathExpr.evalLibraryRootNode(context, current, preds, ordered, null, false, debugWriter);
    } else {
      resultIterator = null;
    }
  }

  @Override
  void prepare() {
    // Called by the base constructor after advance, so getCurrent already holds the first root.
    openCurrent();
  }

}
