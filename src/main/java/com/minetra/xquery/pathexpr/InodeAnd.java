/*
 * Conjunction of two index-plan conditions. Simplification keeps the other side when one side
 * simplifies to null and builds a new InodeAnd only when both remain. Its filter evaluates the
 * left filter first and the right one only if the left does not reject, multiplying the two
 * scores, and the counters it updates appear in the XML plan and the tree attributes as per-side
 * statistics.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class InodeAnd extends InodeCondition 
{
  private final InodeCondition cond1,cond2;
  /**
   * Counters written by the filter from createInodeFilter: resultsInLeft counts values that passed
   * the left condition, resultsInRight those that passed both. Every filter made from this node
   * adds to the same counters, and nothing here resets them.
   */
  private int resultsInLeft, resultsInRight;

  InodeAnd(InodeCondition cond1, InodeCondition cond2)
  {
    this.cond1 = cond1;
    this.cond2 = cond2;
  }

  InodeCondition removeUselessConditions(boolean previousMustBeElement)
  {
    final InodeCondition cond11=cond1.removeUselessConditions(previousMustBeElement);
    final InodeCondition cond22=cond2.removeUselessConditions(previousMustBeElement);
    // When both sides simplify to null the result is null, so the whole conjunction is dropped.
    if( cond11==null )
    {
      return cond22;
    }
    else if( cond22==null )
    {
      return cond11;
    }
    else
    {
      return new InodeAnd(cond11, cond22);
    }
  }

  InodeFilter createInodeFilter(final PathExprResultWithIndex result)
  {
    // Both sub-filters are built through createFilter, so each side gets its own profiling wrapper
    // when the result is profiled.
    final InodeFilter filter1 = cond1.createFilter(result);
    final InodeFilter filter2 = cond2.createFilter(result);
    
    return new InodeFilter()
    {
      double conditionsMatch(final XQueryValueIf xne, final Inode step)
      {
        final double score1=filter1.conditionsMatch(xne,step);
        // -1.0 means rejection, and returning early skips the right condition; otherwise the
        // scores multiply, so 0.5 and 0.8 give 0.4.
        if( score1==-1.0 )
        {
          return -1.0;
        }
        resultsInLeft++;
        final double score2=filter2.conditionsMatch(xne,step);
        if( score2==-1.0 )
        {
          return -1.0;
        }
        resultsInRight++;
        return score1*score2;
      }
    };
  }

  Set<Pnode> getConjunctionConditions()
  {
    // Make sure the index used for filtering [this] also takes cond1 and cond2 as filtering conditions
    final Set<Pnode> ccs=new HashSet<Pnode>();
    ccs.addAll(cond1.getConjunctionConditions());
    ccs.addAll(cond2.getConjunctionConditions());
    return ccs;
  }

  public void printIndexPlan(final PrintWriter printer)
  {
    printer.print('(');
    cond1.printIndexPlan(printer);
    printer.print(" and ");    
    cond2.printIndexPlan(printer);
    printer.print(')');
  }
  
  void addIndexPlan(final Document doc, final Element parent)
  {
    final Element inodeand = doc.createElement("inodeand");
    parent.appendChild(inodeand);
    inodeand.setAttribute("resultsinleft",Integer.toString(resultsInLeft));
    inodeand.setAttribute("resultsinright",Integer.toString(resultsInRight));
    cond1.addIndexPlan(doc,inodeand);
    cond2.addIndexPlan(doc,inodeand);    
  }

  public void addAttributes(final ExpressionTreeVisitorIf.AttributeTarget visitor)
  {
    visitor.addAttribute("resultsInLeft", resultsInLeft);
    visitor.addAttribute("resultsInRight", resultsInRight);
  }

  public void traverseSubtree(final ExpressionTreeVisitorIf visitor)
  {
    visitor.accept(cond1);
    visitor.accept(cond2);
  }

  public String getElementName()
  {
    return "and";
  }
}
