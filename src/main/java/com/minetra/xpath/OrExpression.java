/*
 * Evaluates an or over a list of operand expressions, each given this expression's context just
 * before it is evaluated. One iterator over the list is kept and rewound at each evaluation, so
 * operands are visited in list order.
 */
package com.minetra.xpath;

/**
 * Expression node for the "or" boolean. 
 * 
 * All main operands are evaluated until true is received.
 */
public class OrExpression extends XPathExpressionBase {

    private SList operands;
    private SListIterator operandEnumeration;

    public OrExpression(SList expressions) {
        operands = expressions;
        operandEnumeration = operands.begin();
    }

    @Override
    public XPathObject evaluate(){
        // Rewind the shared iterator so each evaluation starts again at the first operand.
        operandEnumeration.reset();
        if (operands.size() == 0){
            // todo: is this a sensable result?
            return null;
        } else {
            XPathExpressionBase next = (XPathExpressionBase)operandEnumeration.nextElement();
            next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject nextResult = next.evaluate();
            // With a single operand its raw result is returned unconverted, so a number stays a
            // number instead of becoming a boolean.
            if (!operandEnumeration.hasMoreElements()){
                // a single operand gives its own result
                return nextResult;
            } else {
                boolean resultVal = nextResult.getBooleanValue();
                // Stops at the first true result: with operands A, B, C where B is true, C is
                // never evaluated.
                while (!resultVal && operandEnumeration.hasMoreElements()){
                    next = (XPathExpressionBase)operandEnumeration.nextElement();
                    next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
                    nextResult = next.evaluate();
                    resultVal = resultVal || nextResult.getBooleanValue();                 
                }
                return new BooleanResult(resultVal);
            }
        }
    }
}
