/*
 * A conditional expression with three required children: condition, then branch and else branch,
 * each re-parented by its setter. replaceChild swaps whichever child matches by identity, and
 * equivalence demands that all three children be equivalent pairwise.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class IfNode extends AstNode {

  private AstNode condition;
  private AstNode thenClause;
  private AstNode elseClause;

  IfNode(XQToken payload, Settings.OptionNode settings, AstNode cond, AstNode thenClause, AstNode elseClause) {
    super(payload, settings);
    setCondition(cond);
    setThenClause(thenClause);
    setElseClause(elseClause);
  }

  @Override
  public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
    return visitor.visit(this, data);
  }

  /**
   * Each setter needs a non-null node, since it sets that node's parent.
   */
  void setCondition(AstNode condition) {
    this.condition = condition;
    condition.setParent(this);
  }

  AstNode getCondition() {
    return condition;
  }

  void setThenClause(AstNode thenClause) {
  	this.thenClause = thenClause;
    thenClause.setParent(this);
  }

  AstNode getThenClause() {
    return thenClause;
  }

  void setElseClause(AstNode elseClause) {
  	this.elseClause = elseClause;
    elseClause.setParent(this);
  }

  AstNode getElseClause() {
    return elseClause;
  }

  /**
   * Compared by identity in the order condition, then, else; a node that is none of them leaves
   * the tree unchanged and returns false.
   */
  @Override
  boolean replaceChild(AstNode oldChild, AstNode newChild) {
    if (condition == oldChild) {
      setCondition(newChild);
    } else if (thenClause == oldChild) {
      setThenClause(newChild);
    } else if (elseClause == oldChild) {
      setElseClause(newChild);
    } else {
      return false;
    }
    return true;
  }

  @Override
  SequenceType getResultType() {
    // Starts from the then branch's type, replaces its schema type with the else branch's, and
    // then merges in the else branch's cardinality, so both branches shape the result.
    SequenceType thenExp = thenClause.getResultType();
    SequenceType elseExp = elseClause.getResultType();
    thenExp = thenExp.withSchemaType(elseExp.getSchemaType());
    thenExp = thenExp.withCardinalityMerged(elseExp.getCardinality());
    return thenExp;
  }

  @Override
  boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
    if (other instanceof IfNode) {
      IfNode o = (IfNode)other;
      return condition.isEquivalent(o.condition, equivalentVars) &&
          thenClause.isEquivalent(o.thenClause, equivalentVars) &&
          elseClause.isEquivalent(o.elseClause, equivalentVars);
    }
    return false;
  }  
}
