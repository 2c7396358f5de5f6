/*
 * Combines alternative path steps so that their results come out one after another, each child's
 * stream in full before the next. prepare prepares the children, lifts the children of nested
 * or-steps into this step and sizes the per-child counters. It must run before any results are
 * created, since OrIterator writes into those counters. buildElement reports the counters per
 * child and in total in the plan output, and this step's own condition applies on top through the
 * inherited nextMatch.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Path steps combined by 'or' in inode path expressions.
 */
final class OrPathStep extends AbstractPathStep {

  private List<AbstractPathStep> children;
  /**
   * Indexed like children; allocated in prepare, so it is null until then.
   */
  private int[] resultsSeenPerChild;

  OrPathStep(List<AbstractPathStep> children) {
    this.children = children;
  }

  List<AbstractPathStep> getChildren() {
    return children;
  }

  /**
   * valid when all children are valid
   */
  @Override
  boolean matchesCompletePath() {
    // Iterables.all returns true for an empty list.
    return Iterables.all(children, new Predicate<AbstractPathStep>() {
      @Override
      public boolean apply(AbstractPathStep input) {
        return input.matchesCompletePath();
      }
    });
  }

  @Override
  AbstractPathStep prepare(boolean parentIsOwnerDocument) {
    int size = children.size();
    for (int i = 0; i < size; i++) {
      // Children are prepared first so that nested or-steps are already flattened when they are
      // lifted below.
      children.set(i, children.get(i).prepare(parentIsOwnerDocument));
    }
    // flattening
    List<AbstractPathStep> newchildren = new ArrayList<>();
    for (int ctr = 0; ctr < size; ctr++) {
      AbstractPathStep child = children.get(ctr);
      // Lifting one level suffices because each nested or-step flattened itself in the loop above.
      if (child instanceof OrPathStep) {
        List<AbstractPathStep> grandchildren = ((OrPathStep) child).getChildren();
        newchildren.addAll(grandchildren);
      } else {
        newchildren.add(child);
      }
    }
    children = newchildren;
    // Reallocated after flattening, so the counters match the final child count and start at zero.
    resultsSeenPerChild = new int[children.size()];
    // Called last so that isElementOnly judges the flattened children.
    return super.prepare(parentIsOwnerDocument); // check conditions
  }

  @Override
  boolean isElementOnly() {
    for (AbstractPathStep child : children) {
      if (!child.isElementOnly()) {
        return false;
      }
    }
    return true;
  }

  @Override
  Set<Pnode> getPnodes() {
    // Intersection: a pnode is reported only if every child has it, so {a,b} and {b,c} give {b};
    // with no children the set is empty.
    Set<Pnode> ccs = new HashSet<>();
    int childCtr = 0;
    for (AbstractPathStep child : children) {
      // The first child seeds the set, because intersecting with an empty start would always leave
      // nothing.
      if (childCtr == 0) {
        ccs.addAll(child.getPnodes());
      } else {
        ccs.retainAll(child.getPnodes());
      }
      childCtr += 1;
    }
    return ccs;
  }

  @Override
  StepResults createResults(IndexedPathExpr result) {
    return new OrIterator(result);
  }

  private final class OrIterator extends StepResults {
    private final IndexedPathExpr queryResult;
    private int index;
    private StepResults currentResults;

    private OrIterator(IndexedPathExpr result) {
      super(result);
      this.queryResult = result;
      // Only the first child's cursor is built up front; the others are created as earlier
      // children run out. This needs at least one child.
      currentResults = children.get(0).createStepResults(result);
    }

    @Override
    XQueryValue fetchNext(boolean needsNamebase) {
      for (;;) {
        XQueryValue value = currentResults.nextMatch(needsNamebase);
        if (value != null) {
          // The counters belong to the step, so they add up across every cursor it creates.
          resultsSeenPerChild[index] += 1;
          return value;
        }
        // index moves on only after a child is exhausted, which keeps results grouped in child
        // order.
        if (++index >= children.size()) {
          return null;
        }
        // Each child's cursor is built through createStepResults so that profiling applies to each
        // child.
        currentResults = children.get(index).createStepResults(queryResult);
      }
    }
  }

  @Override
  public void print(PrintWriter out) {
    out.print('(');
    boolean first = true;
    for (AbstractPathStep child : children) {
      if (first) {
        first = false;
      } else {
        // Output has the form (a,b,c), followed by the condition if there is one.
        out.print(',');
      }
      child.print(out);
    }
    out.print(')');
    FilterStep cond = getCondition();
    if (cond != null) {
      cond.printPredicate(out);
    }
  }

  @Override
  Element buildElement(Document document, Element parent) {
    int totalResultsSeen = 0;
    Element element = document.createElement("inodeor");
    parent.appendChild(element);
    element.setAttribute("numchildren", Integer.toString(children.size()));

    Element childrenElement = document.createElement("children");
    element.appendChild(childrenElement);
    for (int childCtr = 0; childCtr < children.size(); childCtr++) {
      // iterate over disjuncts
      Element childElement = document.createElement("child");
      childrenElement.appendChild(childElement);
      childElement.setAttribute("childnumber", Integer.toString(childCtr));
      // These are the counts OrIterator has accumulated since prepare.
      childElement.setAttribute("resultsseen", Integer.toString(resultsSeenPerChild[childCtr]));
      totalResultsSeen += resultsSeenPerChild[childCtr];
      AbstractPathStep child = children.get(childCtr);
      child.appendXml(document, childElement);
    }
    element.setAttribute("totalresultsseen", Integer.toString(totalResultsSeen));
    return element;
  }

  @Override
  public void visitChildren(PlanVisitor visitor) {
    super.visitChildren(visitor);
    for (AbstractPathStep child : children) {
      visitor.visit(child);
    }
  }

  @Override
  public void visitAttributes(PlanVisitor.AttributeSink visitor) {
    // no attributes
  }

  @Override
  public String getElementName() {
    return "or";
  }

}
