/*
 * Evaluates a list of subexpressions as a logical and, giving each one the caller's context and
 * stopping at the first false value.
 */
package com.minetra.xpath;

public class AndExpr
    extends XPathEvaluator
{
    private SList andList;
    private SListIterator andListIterator;

    public AndExpr(SList xl)
    {
        andList = xl;
        andListIterator = andList.begin();
    }

    public XPathResult go()
    {
        XPathEvaluator next;
        XPathResult nextResult;
        andListIterator.reset();
        // An empty list gives null rather than a boolean result.
        if(andList.size() == 0)
        {
            return null;
        }
        next = (XPathEvaluator)andListIterator.nextElement();
        next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        nextResult = next.go();
        // A single operand returns its own result unconverted, not a boolean.
        if(!andListIterator.hasMoreElements())
        {
            return nextResult;
        }
        boolean resultVal;
        // The loop stops once resultVal is false, so operands after a false one are not evaluated;
        // with false, x, y only the first runs.
        for(resultVal = nextResult.getBooleanValue(); resultVal && andListIterator.hasMoreElements();)
        {
            next = (XPathEvaluator)andListIterator.nextElement();
            next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            nextResult = next.go();
            resultVal = resultVal && nextResult.getBooleanValue();
        }

        return new XPathBooleanResult(resultVal);
    }
}
