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
      // A null expected type matches only a null expected type; otherwise the types must be
      // equal. The child must be equivalent in both cases.
      return ((expectedType == null) ? o.expectedType == null : expectedType.equals(o.expectedType)) &&
          isEquivalentChild(o, equivalentVars);
    }
    return false;
  }
}
