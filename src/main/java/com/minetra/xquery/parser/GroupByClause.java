/*
 * A FLWOR group-by clause that adds grouping specs, grouping expressions, grouping variable names
 * and a count of matching ordering specs to the base FLWOR expression. Only the grouping specs are
 * adopted as children, take part in replaceChild and are compared in isEquivalent. The expression
 * and name lists are stored as given and only read back.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

class GroupByClause extends AbstractFlworExpr {

  private List<AstNode> groupingSpecs;

  private final List<AstNode> groupingExpressions;

  private final List<QName> groupingVarNames;

  /**
   * Stays 0 until setMatchingOrderingSpecs is called; this class only stores it.
   */
  private int matchingOrderingSpecs;

  public GroupByClause(XQToken payload, Settings.OptionNode settings, List<AstNode> clauses, AbstractFlworExpr returnNode, AstNode expr, List<AstNode> groupingSpecs, List<AstNode> groupingExpressions, List<QName> groupingVarNames, Variable[] binderVariables, VariableTupleExpr tupleBinder, String[] collators) {
    super(payload, settings, clauses, returnNode, expr, binderVariables, tupleBinder, collators);
    setGroupingSpecs(groupingSpecs);    
    this.groupingExpressions = groupingExpressions;
    this.groupingVarNames = groupingVarNames;
  }

  @Override
  public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
    return visitor.visit(this, data);
  }

  @Override
  boolean replaceChild(AstNode oldChild, AstNode newChild) {
    // Grouping specs are searched before the inherited children, so a node found there is replaced
    // without consulting the base class.
    if (replaceChild(groupingSpecs, oldChild, newChild))
      return true;
    return super.replaceChild(oldChild, newChild);
  }

  @Override
  boolean isEquivalent(AstNode that, Map<Variable, Variable> equivalentVars) {
    if (that instanceof GroupByClause) {
      GroupByClause other = (GroupByClause)that;
      boolean res = super.isEquivalent(that, equivalentVars);
      res &= equivalentLists(groupingSpecs, other.groupingSpecs, equivalentVars);
      return res;
    }
    return false;
  }

  @Override
  boolean isStable() {
    return false;
  }
  
  void setGroupingSpecs(List<AstNode> spec) {
    this.groupingSpecs = spec;
    adoptChildren(spec);
  }

  List<AstNode> getGroupingSpecs() {
    return Collections.unmodifiableList(groupingSpecs);
  }
  
  List<AstNode> getGroupingExpressions() {
      return Collections.unmodifiableList(groupingExpressions);
  }

  int getMatchingOrderingSpecs() {
    return matchingOrderingSpecs;
  }  
  
  void setMatchingOrderingSpecs(int matchingOrderingSpecs) {
      this.matchingOrderingSpecs = matchingOrderingSpecs;
  }
  
  /**
   * Unlike the other list getters, returns the stored list itself rather than an unmodifiable
   * view.
   */
  List<QName> getGroupingVarNames() {
      return this.groupingVarNames;
  }
}
