/*
 * Evaluates a list of operands left to right and stops at the first one whose boolean value is
 * true.
 */
package com.minetra.xpath;

public class OrExpr extends XPathEvaluator {
  private SList orList;
  private SListIterator orListIterator;

  public OrExpr(SList list)
  {
    orList = list;
    orListIterator = orList.begin();
  }

  public XPathResult go()
  {
    // The iterator is a field reused across calls, so it must be rewound before each evaluation.
    orListIterator.reset();
    if(orList.size() == 0)
      return null;
    XPathEvaluator next = (XPathEvaluator)orListIterator.nextElement();
    next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
    XPathResult nextResult = next.go();
    // A single operand's result is returned as is, without conversion to a boolean.
    if(!orListIterator.hasMoreElements())
      return nextResult;
    boolean resultVal;
    // For operands [false, true, x], the loop stops after true, so x is never evaluated.
    for(resultVal = nextResult.getBooleanValue(); !resultVal && orListIterator.hasMoreElements(); resultVal = resultVal || nextResult.getBooleanValue())
    {
      next = (XPathEvaluator)orListIterator.nextElement();
      next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
      nextResult = next.go();
    }
  
    return new XPathBooleanResult(resultVal);
  } 
}
