/*
 * Filters path-step results through a predicate pnode, scoring each node with the indexed
 * evaluation and tallying how many nodes enter and how many pass. The tallies live on the step, so
 * every filter it creates adds to the same counts. appendXml reports them in the plan output,
 * together with their difference as the number filtered out.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@code PredicateNodeStep} scores nodes against a predicate pnode and counts the nodes it filters out.
 */
public final class PredicateNodeStep extends FilterStep {

  final Pnode pnode;
  int resultsIn;
  int resultsOut;

  PredicateNodeStep(Pnode pnode) {
    this.pnode = pnode;
  }

  @Override
  FilterStep restrict(boolean previousMustBeElement) {
    // The predicate does not depend on the previous step's node kind, so the step is returned
    // unchanged.
    return this;
  }

  @Override
  Filter createFilter(final IndexedPathExpr result) {
    return new Filter() {
      @Override
      double score(XQueryValue node, PathExprStep step) {
        // A node that is not accessible gets -1, the rejection score, without being scored, but it
        // is still counted as input.
        double match = isAccessible(node) ? result.scorePredicate(pnode, node, step, 0) : -1;
        resultsIn += 1;
        // Example: 10 nodes in and 3 scored -1 give resultsin 10, resultsout 7 and resultsfiltered
        // 3.
        if (match != -1) {
          resultsOut += 1;
        }
        return match;
      }
    };
  }

  @Override
  public void print(PrintWriter out) {
    if (pnode != null) {
      pnode.print(out, false);
    }
  }

  @Override
  Set<Pnode> getPnodes() {
    Set<Pnode> ccs = new HashSet<>();
    // Reports the conjuncts of the pnode rather than the pnode itself.
    ccs.addAll(pnode.getConjuncts());
    return ccs;
  }

  @Override
  void appendXml(Document document, Element parent) {
    Element element = document.createElement("inodepredicate");
    parent.appendChild(element);
    element.setAttribute("resultsin", Integer.toString(resultsIn));
    element.setAttribute("resultsout", Integer.toString(resultsOut));
    element.setAttribute("resultsfiltered", Integer.toString(resultsIn - resultsOut));
    Element conditionElement = document.createElement("condition");
    element.appendChild(conditionElement);
    // The qname attribute is left out when the name node has no QName.
    if (pnode.getNameNode().getQName() != null) {
      conditionElement.setAttribute("qname", pnode.getNameNode().getQName().toString());
    }
    conditionElement.setTextContent(pnode.toString());
  }

  @Override
  public void visitAttributes(PlanVisitor.AttributeSink visitor) {
    visitor.setAttribute("expr", pnode.toString());
  }

  @Override
  public void visitChildren(PlanVisitor visitor) {
    // no children
  }

  @Override
  public String getElementName() {
    return "predicate";
  }

}
