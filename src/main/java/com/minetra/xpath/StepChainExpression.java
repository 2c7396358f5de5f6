/*
 * Evaluates a chain held as expression, operator, expression and so on, folding left to right: [a,
 * op1, b, op2, c] gives op2(op1(a, b), c). Every expression gets this expression's context before
 * it is evaluated.
 */
package com.minetra.xpath;

public class StepChainExpression extends XPathExpressionBase {
    private SList steps;
    private SListIterator stepEnum;

    public StepChainExpression(SList steps) {
        this.steps = steps;
        stepEnum = this.steps.begin();
    }

    @Override
    public XPathObject evaluate() {
        // The iterator is a field reused by each call, so it is rewound first; an empty list gives
        // null.
        stepEnum.reset();
        if (steps.size() == 0) return null;
        XPathObject evalResult, tmpResult;
        XPathExpressionBase first = (XPathExpressionBase) stepEnum.nextElement();
        first.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        evalResult = first.evaluate();
        if (!stepEnum.hasMoreElements()) return evalResult;

        do { //there are more elements in the enumeration --> chain them
            BinaryOperator op = (BinaryOperator) stepEnum.nextElement();
            tmpResult = evalResult;
            // Each operator must be followed by an expression, so the list needs an odd length.
            XPathExpressionBase expr = (XPathExpressionBase) stepEnum.nextElement();
            expr.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            evalResult = expr.evaluate();
            evalResult = op.evaluate(tmpResult, evalResult);
        } while (stepEnum.hasMoreElements());

        return evalResult;
    }
}
