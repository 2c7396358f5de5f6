/*
 * Evaluates the wrapped expression and returns the negation of its boolean value.
 */
package com.minetra.xpath;

public class NotFunction extends XPathExpressionBase {

    private XPathExpressionBase operand;
            
    public NotFunction(XPathExpressionBase expression){
        operand = expression;
    }
    
    @Override
    public XPathObject evaluate(){
        
        // Hands the current context down so the operand sees the same node and position.
        operand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result = operand.evaluate();
        return new BooleanResult(!result.getBooleanValue());
    }
}
