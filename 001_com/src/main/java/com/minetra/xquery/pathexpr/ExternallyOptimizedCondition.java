/*
 * Wraps an externally optimizable condition with a flag that records whether it was accepted; the
 * flag starts false, only acceptCondition sets it, and toString prints the flag and the condition
 * on two lines.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;

public final class ExternallyOptimizedCondition implements ExternallyOptimizedConditionIf {
  private boolean acceptedCondition;

  private final ExternallyOptimizableConditionIf condition;

  ExternallyOptimizedCondition(ExternallyOptimizableConditionIf condition) {
    this.condition = condition;
  }

  @Override
  public boolean isConditionAccepted() {
    return acceptedCondition;
  }

  /**
   * Throws and leaves the flag false when condition.isOptimizable() is false; once the flag is
   * set, nothing here clears it.
   */
  public void acceptCondition() {
    if (!condition.isOptimizable()) {
      throw new MinetraXQueryInternalException("Condition is not optimizable");
    }
    acceptedCondition = true;
  }

  @Override
  public ExternallyOptimizableConditionIf getCondition() {
    return condition;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("accepted: ").append(acceptedCondition).append("\n");
    sb.append("condition: ").append(condition.toString());
    return sb.toString();
  }

}
