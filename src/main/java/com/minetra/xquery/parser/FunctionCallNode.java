/*
 * Represents a call to a function described by a FunctionDefinition, with the arguments as the
 * node's children. Name normalisation, side-effect status, result type and display text all come
 * from that definition. Two calls are equivalent only when their definitions are the same function
 * and their argument lists are equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.functions.FunctionDefinition;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

class FunctionCallNode extends MultiChildExpr {

  private final FunctionDefinition functionDefinition;
  private final boolean partialApplication;

  public FunctionCallNode(final XQToken token, Settings.OptionNode setting, FunctionDefinition definition, List<AstNode> arguments, boolean partialApplication) {
    super(token, setting, arguments);
    this.functionDefinition = definition;
    this.partialApplication = partialApplication;
  }

  /**
   * The name is handed to the definition's normalizeQName; the node keeps no name of its own.
   */
  public void setFunctionName(QName name) {
    this.functionDefinition.normalizeQName(name);
  }

  public boolean isSideEffecting() {
    return functionDefinition.isSideEffecting();
  }

  /**
   * True only when the definition carries a built-in function object.
   */
  boolean hasImplementation() {
	return functionDefinition.getBuiltinFunction() != null;
  }
  
  FunctionDefinition getFunctionDefinition() {
    return functionDefinition;
  }

  /**
   * The declaration node of the called function. This node is built from its definition alone and
   * keeps no declaration node, so there is none to give.
   */
  FunctionDeclaration getFunctionDeclaration() {
    return null;
  }

  boolean isPartialApplication() {
    return partialApplication;
  }

  @Override
  public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
    return visitor.visit(this, data);
  }

  @Override
  public String toString() {
    return functionDefinition.toString();
  }

  /**
   * Taken from the definition alone, whatever the arguments are.
   */
  @Override
  SequenceType getResultType() {
    return functionDefinition.getResultType();
  }

  @Override
  boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
    if (other instanceof FunctionCallNode) {
      FunctionCallNode o = (FunctionCallNode)other;
      return functionDefinition.isSameFunction(o.functionDefinition) && super.isEquivalent(o, equivalentVars);
    }
    return false;
  }
}
