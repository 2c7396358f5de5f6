/*
 * Produces path-expression results by letting an index plan hand out top nodes one at a time and
 * walking each with a new PathMatcher that starts at the walk root's child step. The constructor
 * builds the plan's result, then calls nextWalkTop once, so a matcher for the first top (or null)
 * exists before any call to getNext. getNext drains the current matcher and then asks the plan for
 * the next top, until the plan returns null. A result-size estimate is taken from the plan only
 * when the walk root has no child step; otherwise it stays -1.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

public final class PathExprResultWithIndex extends PathExprResult {
   private PathMatcher pathMatcher;
   private final InodeWithPlan.InodeResult indexplanResult;
   private final PnodePath walkRootNext;
   private final OrderInstruction orderInstruction;
   private int resultCountEstimation = -1;

   private final boolean profiling;

   public PathExprResultWithIndex(XQueryContext context, PathExpr pathExpr, Predicate[] preds, IndexPlan indexPlan, OrderInstruction oi) {
      super(context, pathExpr, preds);

      profiling = pathExpr.getSettings().isEnabled(context, Settings.Type.PROFILE);

      indexplanResult = indexPlan.getIndexPlan().createResult(this);

      walkRootNext = indexPlan.getWalkRoot().getChild();
      orderInstruction = oi;
      //Field pathMatcher's value gets set by this method:
      nextWalkTop();
      // With no step below the walk root, each node the plan returns is used as is, so the plan's
      // own estimate is reported.
      if (walkRootNext == null) {
         resultCountEstimation = indexplanResult.getQueryResultSizeEstimation();
      }
   }


   private void nextWalkTop() {
      // The argument says whether a walk below each top will follow.
      XQueryValueIf newWalkTop = indexplanResult.nextWalkTopFromIndexPlan(walkRootNext != null);
      if (newWalkTop == null) {
         pathMatcher = null;
      } else {
         // The top's score seeds the matcher only when the context requires scores; otherwise
         // every walk starts at 1.
         pathMatcher = new PathMatcher(this, walkRootNext, newWalkTop, context.getRequiredScore() ? newWalkTop.getScore().doubleValue() : 1);
      }
   }

   void setKeyInOrderInstruction(Object key) {
      if (orderInstruction != null) {
         orderInstruction.setNewIndexKey(key);
      }
   }

   public XQueryValueIf getNext() {
      // Once the plan returns no further top, pathMatcher stays null and every later call returns
      // null at once.
      while (pathMatcher != null) {
         XQueryValueIf current = pathMatcher.nextUsedNode();
         if (current != null) {
            return current;
         }
         nextWalkTop();
      }
      return null;
   }

   @Override
   public int getProperties() {
      int properties;
      if (getPathExpr().onlyChildren()) {
         properties = 4;
      } else {
         properties = 0;
      }
      return properties;
   }

   @Override
   public int getQueryResultSizeEstimation() {
      return resultCountEstimation;
   }

   boolean isProfiled() {
      return profiling;
   }
}
