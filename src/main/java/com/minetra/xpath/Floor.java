/*
 * Evaluates the operand in the current context and returns Math.floor of its number value, e.g.
 * 2.7 gives 2.0 and -2.3 gives -3.0.
 */
package com.minetra.xpath;

public class Floor extends XPathEvaluator
{

    private XPathEvaluator expr;


    public Floor(XPathEvaluator operand)
    {
        super();
        expr = operand;
    }


    public XPathResult go()
    {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult result = expr.go();
        return new XPathNumberResult(Math.floor(result.getNumberValue()));
    }
}
