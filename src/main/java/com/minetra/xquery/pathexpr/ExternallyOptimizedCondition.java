/*
 * Records whether an external optimizer has accepted a condition it was offered: acceptCondition
 * sets the flag only when the wrapped condition reports itself optimizable, and
 * isConditionAccepted reads the flag back.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;

public final class ExternallyOptimizedCondition implements ExternallyOptimizedConditionIf {

  /**
   * False until acceptCondition succeeds; nothing here resets it.
   */
  private boolean                           acceptedCondition;

  private final ExternallyOptimizableConditionIf condition;

  ExternallyOptimizedCondition(ExternallyOptimizableConditionIf condition) {
    this.condition = condition;
  }

  @Override
  public boolean isConditionAccepted() {
    return acceptedCondition;
  }

  @Override
  public void acceptCondition() {
    // Accepting a condition that is not optimizable is an internal error, and the flag stays
    // unchanged.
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
    sb.append("accepted: ").append(acceptedCondition).append("\n").append("condition: ").append(condition.toString());
    return sb.toString();
  }

}
