/*
 * Wraps a Pnode as a condition whose filters score each candidate node through the session's score
 * method. Each filter counts how many nodes came in and how many passed, meaning they scored
 * something other than -1. Those counters are fields of this instance, shared by every filter it
 * creates. They are later written into the DOM plan description together with their difference.
 * Text and attribute output both use the Pnode's printed form.
 */
package com.minetra.xquery.pathexpr;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprVisitor;

@SuppressWarnings({ "WeakerAccess" })
public final class InodePredicate extends ConditionExpr {
  final Pnode predicateNode;
  // These counters are never reset here, so they accumulate across all filters created from this
  // instance.
  int resultsIn;
  int resultsOut;

  InodePredicate(Pnode predicateNode) {
    this.predicateNode = predicateNode;
  }

  // Already in final form, so the flag is ignored and the same instance comes back.
  @Override ConditionExpr simplify(boolean previousMustBeElement) {
    return this;
  }

  @Override ScoreFilter createFilter(Session2 result) {
    return new ScoreFilter() {
      @Override double score(Item node, StepExpr step) {
        double match;
        // A node failing isReadable2 scores -1 without asking the session, yet it still counts
        // toward resultsIn.
        if (isReadable2(node)) {
          match = result.score(predicateNode, node, step, 0);
        } else {
          match = -1;
        }
        ++resultsIn;
        if (match != -1) {
          ++resultsOut;
        }
        return match;
      }
    };
  }

  @Override Set<Pnode> getPnodes() {
    Set<Pnode> pnodes = new HashSet<Pnode>();
    // Copies the Pnode's condition list into a fresh set, so duplicates collapse and later edits
    // to the set leave the Pnode untouched.
    pnodes.addAll(predicateNode.getConditions());
    return pnodes;
  }

  @Override public void printTo(PrintWriter out) {
    if (predicateNode != null) {
      predicateNode.print(out, false);
    }
  }

  @Override void appendToDom(Document document, Element parent) {
    Element element = document.createElement("inodepredicate");
    parent.appendChild(element);
    element.setAttribute("resultsin", Integer.toString(resultsIn));
    element.setAttribute("resultsout", Integer.toString(resultsOut));
    // The filtered count is the difference of the two counters; for example, 10 in and 4 out gives
    // resultsfiltered 6.
    element.setAttribute("resultsfiltered", Integer.toString(resultsIn - resultsOut));

    Element conditionElement = document.createElement("condition");
    element.appendChild(conditionElement);
    // The qname attribute is written only when the parent step carries a QName, while the text
    // content is always the Pnode's printed form.
    if (predicateNode.getCondition().getQName() != null) {
      conditionElement.setAttribute("qname", predicateNode.getCondition().getQName().toString());
    }
    conditionElement.setTextContent(predicateNode.toString());
  }

  @Override public void accept(ExprVisitor.AttributeWriter visitor) {
    visitor.writeAttribute("expr", predicateNode.toString());
  }

  // Visits nothing, so a visitor does not descend into the wrapped Pnode.
  @Override public void accept(ExprVisitor visitor) {
  }

  @Override
  public String getElementName() {
    return "predicate";
  }

}
