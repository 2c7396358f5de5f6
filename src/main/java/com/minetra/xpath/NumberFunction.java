/*
 * Yields a number value: the operand's numeric value, or, with no operand, the context node
 * converted by nodeToNumber.
 */
package com.minetra.xpath;

public class NumberFunction extends XPathExpressionBase {
    // operand = null indicates evaluation of the context node
    private XPathExpressionBase operand;
    
    public NumberFunction(XPathExpressionBase expression){
        operand = expression;
    }
    
    @Override
    public XPathObject evaluate(){
        double number;
        if (operand == null){
            number = nodeToNumber(contextNode);    
        } else {
            // Context is passed to the operand first so it evaluates against this function's node
            // and position.
            operand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject result = operand.evaluate();
            number = result.getNumberValue();
        }
        return new NumberValue(number);
    }
}
