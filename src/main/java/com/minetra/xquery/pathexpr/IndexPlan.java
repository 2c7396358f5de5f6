/*
 * Holds an index plan together with the path step from which its walk starts, and keeps the order
 * width and score-order index taken from an OrderInstruction at construction so that
 * initializeOrderInstruction can later copy them into another instruction. As an expression-tree
 * node it shows the walk path as an attribute and the plan as its only child.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExpressionTreeVisitable;
import com.minetra.xquery.ExpressionTreeVisitorIf;

public final class IndexPlan implements ExpressionTreeVisitable
{
  private final InodeWithPlan indexPlan;
  private final PnodePath walkRoot;
  private final int orderWidth;
  private final int orderedByScoreIndex;
 
  IndexPlan(final InodeWithPlan indexPlan, final OrderInstruction oi, final PnodePath walkRoot)
  {    
    this.indexPlan = indexPlan;
    this.walkRoot = walkRoot;

    // Without an order instruction both settings are zero, and initializeOrderInstruction will
    // still write these zeros into any non-null instruction it is later given.
    if ( oi != null)
    {
      orderWidth=oi.getOrderWidth(); 
      orderedByScoreIndex=oi.getOrderedByScoreIndex();
    }
    else 
    {
      orderWidth=0;
      orderedByScoreIndex=0;
    }      
  }
  
  InodeWithPlan getIndexPlan()         { return indexPlan;   }
  PnodePath     getWalkRoot()          { return walkRoot;    }  

  @Override
  public String toString()
  {
    final StringBuilder sb=new StringBuilder();
    sb.append("indexPlan: ").append(indexPlan).append("\n");
    sb.append("walkRoot: ").append(walkRoot).append("\n");    
    return sb.toString();
  }

  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor)
  {
    // The walkpath attribute is taken from the child of walkRoot, not from walkRoot itself.
    final Pnode path = walkRoot.asPnodePath().getChild();
    visitor.addAttribute("walkpath", path);
  }

  public void traverseSubtree(ExpressionTreeVisitorIf visitor)
  {
    visitor.accept(indexPlan);
  }

  public String getElementName()
  {
    return "indexplan";
  }

  /**
   * Initializes the order instruction settings (orderWidth and orderByScoreIndex) if given an order instruction.
   * @param oi the order instruction to be initialized
   */
  public void initializeOrderInstruction(OrderInstruction oi)
  {
    if (oi != null)
    {
      oi.setOrderWidth(orderWidth);
      oi.setOrderedByScore(orderedByScoreIndex);
    }
  }
}
