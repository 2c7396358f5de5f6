/*
 * Evaluates to a string value holding the normalized text of the operand's result, or of the
 * context node's string value when no operand was given.
 */
package com.minetra.xpath;

public class NormalizeSpaceFunction extends XPathExpressionBase {
    // operand = null indicates evaluation of the context node
    private XPathExpressionBase operand;

    public NormalizeSpaceFunction(XPathExpressionBase expression){
        operand = expression;
    }
    
    @Override
    public XPathObject evaluate(){
        String text;
        if (operand == null){
            text = contextNode.getStringValue();
        } else {
            // The operand gets this function's context first, so it evaluates against the same
            // node and position.
            operand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject result = operand.evaluate();
            text = result.getStringValue();
        }
        return new StringValue(normalize(text));
    }
}
