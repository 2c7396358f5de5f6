package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Wraps one expression together with an expected type.
 */
class TypeAssertNode extends SingleChildExpr {

  SequenceType expectedType;

  TypeAssertNode(XQToken payload, Settings.OptionNode settings, SequenceType type, AstNode expr) {
    super(payload, settings, expr);
    this.expectedType = type;
  }

  @Override
  public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
    return visitor.visit(this, data);
  }

  @Override
  SequenceType getResultType() {
    return SequenceType.BOOLEAN_ONE;
  }

  @Override
  boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
    if (other instanceof TypeAssertNode) {
      TypeAssertNode o = (TypeAssertNode)other;
      // A null expected type on this node skips the type comparison; otherwise the types must be
      // equal and the child equivalent.
      return ((expectedType == null) || expectedType.equals(o.expectedType)) &&
          isEquivalentChild(o, equivalentVars);
    }
    return false;
  }
}
