/*
 * Defines a path step whose results come from a StepResults cursor and are then filtered and
 * scored by an optional FilterStep condition. prepare narrows the condition once the step knows
 * whether it yields only elements. createStepResults then builds the cursor, wrapping it in a
 * profiling decorator when the indexed evaluation has profiling on. nextMatch pulls candidates
 * from fetchNext, drops those the condition scores -1, and multiplies each kept item's score by
 * the condition score.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A step of a path expression, with an optional condition that filters and scores its results.
 */
public abstract class AbstractPathStep extends PathExprStep {

  private FilterStep condition;
  private OrderInfoHolder orderInstruction = null;

  public final FilterStep getCondition() {
    return condition;
  }

  final void setCondition(FilterStep cond) {
    this.condition = cond;
  }

  void setOrderInstruction(OrderInfoHolder orderInstruction) {
    this.orderInstruction = orderInstruction;
  }

  OrderInfoHolder getOrderInstruction() {
    return this.orderInstruction;
  }

  abstract boolean matchesCompletePath();

  /**
   * restricts the condition depending on whether this step can only create element nodes
   */
  AbstractPathStep prepare(boolean parentIsOwnerDocument) {
    // Subclasses that override prepare call this last, after adjusting themselves, so
    // isElementOnly sees their final shape.
    boolean mustBeElement = isElementOnly();
    if (condition != null) {
      // restrict may return a different filter, so the field is replaced rather than the filter
      // changed in place.
      condition = condition.restrict(mustBeElement);
    }
    return this;
  }

  /**
   * determines whether the path step can only create element nodes
   */
  abstract boolean isElementOnly();

  @Override
  public void appendXml(Document document, Element parent) {
    this.buildElement(document, parent);
  }

  @Override
  public void visitChildren(PlanVisitor visitor) {
    // the condition may be null
    visitor.visit(condition);
  }

  abstract Element buildElement(Document document, Element parent);

  /**
   * also activates profiling if applicable
   */
  final StepResults createStepResults(IndexedPathExpr result) {
    // Profiling wraps createResults instead of replacing it, so subclasses only implement
    // createResults.
    if (result.isProfileEnabled()) {
      return new StepResultsWithState(result);
    } else {
      return createResults(result);
    }
  }

  abstract StepResults createResults(IndexedPathExpr result);

  abstract class StepResults {
    private final FilterStep.Filter conditionEvaluator;
    private XQueryValue current;

    StepResults(IndexedPathExpr result) {
      // The filter is created once for each cursor, from the condition as it stands after prepare.
      conditionEvaluator = getCondition() == null ? null : getCondition().getFilter(result);
    }

    final XQueryValue nextMatch(boolean needsNamebase) {
      // -1 is the rejection score that scoreOf returns for a candidate the condition refuses.
      double score = -1;
      do {
        if (isSkipped()) {
          current = null;
        } else {
          current = fetchNext(needsNamebase);
        }
      } while (current != null && (score = scoreOf(current)) == -1);
      if (current != null) {
        // Example: an item scored 0.8 that passes a condition scoring 0.5 comes back with score
        // 0.4; with no condition the factor is 1.0.
        current = current.withScore((double) current.getScore() * score);
      }
      return current;
    }

    abstract XQueryValue fetchNext(boolean needsNamebase);

    double scoreOf(XQueryValue node) {
      return conditionEvaluator == null ? 1.0 : conditionEvaluator.score(node, AbstractPathStep.this);
    }

    /**
     * no result is produced while the condition requires state
     */
    boolean isSkipped() {
      // While this holds, nextMatch yields null at once without calling fetchNext.
      return conditionEvaluator == null ? false : conditionEvaluator.requiresState();
    }

    // defaults:

    int getQueryResultSizeEstimation() {
      // -1 means no estimate is available.
      return -1;
    }

    boolean yieldsIndexKeys() {
      return false;
    }

    int getKeyType() {
      return 0;
    }

    Object getKey() {
      return null;
    }

  }

  /**
   * profiling: records the state around creating the wrapped results and around each step.
   */
  class StepResultsWithState extends StepResults {
    private final StepResults delegate;
    private final PerformanceStatistic stateTracker;

    StepResultsWithState(IndexedPathExpr result) {
      super(result);
      // Statistics are keyed by this step, so every cursor of the same step adds to one record.
      stateTracker = result.getQueryContext().getStaticContext().getOrCreateStatistics(AbstractPathStep.this);
      PerformanceStatistic.State state = stateTracker.startResultCreate();
      // The delegate is created between the start and end marks so that its construction cost is
      // measured.
      delegate = createResults(result);
      stateTracker.endResultCreate(state);
    }

    @Override
    public XQueryValue fetchNext(boolean needsNamebase) {
      PerformanceStatistic.State state = stateTracker.startResultNext();
      XQueryValue value = delegate.fetchNext(needsNamebase);
      // Passing whether a value came back lets the statistics tell productive calls from the final
      // exhausted one.
      stateTracker.endResultNext(state, value != null);
      return value;
    }

    @Override
    int getQueryResultSizeEstimation() {
      return delegate.getQueryResultSizeEstimation();
    }
  }

}
