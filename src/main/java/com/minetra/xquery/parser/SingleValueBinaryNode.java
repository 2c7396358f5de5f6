/*
 * A binary expression yielding exactly one value, typed from both operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class SingleValueBinaryNode extends BinaryExpr {

  SingleValueBinaryNode(final XQToken token, Settings.OptionNode setting, AstNode l, AstNode r) {
    super(token, setting, l, r);
  }

  @Override
  public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
    return visitor.visit(this, data);
  }

   @Override
  SequenceType getResultType() {
    // Begins with the left operand's type, swaps in the right operand's schema type and fixes the
    // cardinality at 1, so the right operand's schema type wins over the left's.
    SequenceType t = getLeftOperand().getResultType();
    t = t.withSchemaType(getRightOperand().getResultType().getSchemaType());
    t = t.withCardinality((short) 1);
    return t;
  }

  @Override
  boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
    if (other instanceof SingleValueBinaryNode) {
      SingleValueBinaryNode o = (SingleValueBinaryNode)other;
      return super.isEquivalent(o, equivalentVars);
    }
    return false;
  }
}
