/*
 * Evaluates a chain of operands and equality operators left to right, folding each operator over
 * the running result and the next operand.
 */
package com.minetra.xpath;

/** equality expression */
public class EqualityExpr extends XPathEvaluator
{
    /**
     * Holds operands and operators alternately, starting and ending with an operand: expr, op,
     * expr, op, expr.
     */
    private SList eqList;
    private SListIterator eqListIterator;


    /**
     * Constructor
     *
     * @param list list of all operands and operators
     */
    public EqualityExpr(SList list)
    {
        super();
        eqList = list;
        eqListIterator = eqList.begin();
    }


    /**
     * Evaluate expression
     */
    public XPathResult go()
    {
        XPathResult nextResult;
        XPathEvaluator next;
        XPathOperator nextOp;
        XPathResult oldResult;

        // Rewinding makes each call of go start at the first operand again.
        eqListIterator.reset();
        if (eqList.size() == 0)
        {
            return null;
        }

        next = (XPathEvaluator) eqListIterator.nextElement();
        next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        nextResult = next.go();
        if (eqListIterator.hasMoreElements() == false)
        {
            // A single operand is returned as is, without conversion to a boolean.
            return nextResult;
        }
        while (eqListIterator.hasMoreElements())
        {
            nextOp = (XPathOperator) eqListIterator.nextElement();
            oldResult = nextResult;
            next = (XPathEvaluator) eqListIterator.nextElement();
            next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            nextResult = next.go();
            // a = b = c evaluates as (a = b) = c: the boolean from the first comparison becomes
            // the left operand of the second.
            nextResult = nextOp.go(oldResult, nextResult);
        }
        return nextResult;
    }

}
