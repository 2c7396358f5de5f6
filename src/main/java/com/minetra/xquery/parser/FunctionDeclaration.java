/*
 * Declares a function from a context object giving its name and inline flag, a parameter list, and
 * an optional body that is the node's only replaceable child. A null body marks the declaration as
 * external. Two declarations are equivalent only when they share the very same context object and
 * their bodies are both null or equivalent.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

class FunctionDeclaration extends AstNode {

  private AstNode body;
  /**
   * Package-visible and set outside the constructor; getBoundVars copies it into a new set, so it
   * must be assigned before that call.
   */
  List<Variable> parameters;
  com.minetra.xquery.context.XQueryFunctionDefinition functionContext;
  
  Map<QName, List<AstNode>> variableBindings;

  FunctionDeclaration(XQToken payload, Settings.OptionNode settings, com.minetra.xquery.context.XQueryFunctionDefinition functionContext) {
    super(payload, settings);
    this.functionContext = functionContext;
  }

  @Override
  public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
    return visitor.visit(this, data);
  }

  /**
   * Takes a non-null node, since it becomes the body's parent; after this call isExternal returns
   * false.
   */
  void setBody(AstNode ret) {
    this.body = ret;
    this.body.setParent(this);
  }

  @Override
  Set<Variable> getBoundVars() {
    return Sets.newHashSet(parameters);
  }

  AstNode getBody() {
    return body;
  }

  boolean isExternal() {
    return this.body == null;
  }
  
  boolean isInline() {
      return functionContext != null && functionContext.isInlineDef();
  }

  @Override
  boolean replaceChild(AstNode oldChild, AstNode newChild) {
    if (body == oldChild) {
      setBody(newChild);
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "def " + functionContext.getName().getLocalPart();
  }

  @Override
  SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }
  
  @Override
  boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
    if (other instanceof FunctionDeclaration) {
      FunctionDeclaration o = (FunctionDeclaration)other;
      return functionContext == o.functionContext
          && (body == null ? o.body == null : body.isEquivalent(o.body, equivalentVars));
    }
    return false;
  }
}
