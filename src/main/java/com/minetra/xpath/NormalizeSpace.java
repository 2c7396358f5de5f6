/*
 * Evaluates normalize-space: it takes the context node's string value when there is no argument,
 * otherwise the argument's string result under the same context, then passes it through normalize.
 */
package com.minetra.xpath;

public class NormalizeSpace extends XPathEvaluator {
  private XPathEvaluator expr;

  public NormalizeSpace(XPathEvaluator expression)
  {
    expr = expression;
  }

  public XPathResult go()
  {
    String text;
    if(expr == null)
      text = contextNode.getStringValue();
    else
    {
      expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
      XPathResult result = expr.go();
      text = result.getStringValue();
    }
    return new XPathStringResult(normalize(text));
  } 
  
}
