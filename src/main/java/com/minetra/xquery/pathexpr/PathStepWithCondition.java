/*
 * Holds a first path step together with an optional condition for the last step. The order
 * instruction is stored on the first step, so getting or setting it here goes straight through to
 * that step. The one-argument constructor leaves the last condition null.
 */
package com.minetra.xquery.pathexpr;

/**
 * Pairs a first path step with an optional condition on the last step.
 */
public final class PathStepWithCondition {

  private final AbstractPathStep firstStep;
  private final InodePathStepCondition lastCondition;

  PathStepWithCondition(AbstractPathStep first) {
    this(first, null);
  }

  PathStepWithCondition(AbstractPathStep first, InodePathStepCondition last) {
    this.firstStep = first;
    this.lastCondition = last;
  }

  AbstractPathStep getFirstStep() {
    return firstStep;
  }

  InodePathStepCondition getLastCondition() {
    return lastCondition;
  }

  OrderInfoHolder getOrderInstruction() {
    return firstStep.getOrderInstruction();
  }

  void setOrderInstruction(OrderInfoHolder orderInstruction) {
    firstStep.setOrderInstruction(orderInstruction);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Text form for debugging; a missing condition appends as "null".
    sb.append("first: ").append(firstStep).append("\n")
        .append("last: ").append(lastCondition).append("\n");
    return sb.toString();
  }

}
