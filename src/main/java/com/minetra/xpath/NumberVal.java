/*
 * Converts to a number: the context node's value when no argument is given, otherwise the
 * argument's result evaluated under this evaluator's context.
 */
package com.minetra.xpath;

public class NumberVal extends XPathEvaluator {
  private XPathEvaluator expr;

  public NumberVal(XPathEvaluator expression)
  {
    expr = expression;
  }

  public XPathResult go()
  {
    double number;
    if(expr == null)
      number = getNumberValue(contextNode);
    else
    {
      expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
      XPathResult result = expr.go();
      number = result.getNumberValue();
    }
    return new XPathNumberResult(number);
  } 
  
}
