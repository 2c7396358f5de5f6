package com.minetra.xpath;

public class NotFunction extends XPathExpressionBase {

    private XPathExpressionBase operand;
            
    public NotFunction(XPathExpressionBase expression){
        operand = expression;
    }
    
    @Override
    public XPathObject evaluateExpression(){
        
        // The operand is evaluated in the same context, and its result is turned into a boolean
        // before negation.
        operand.setContext(evalContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result = operand.evaluateExpression();
        return new BooleanResult(!result.getBooleanValue());
    }
}
