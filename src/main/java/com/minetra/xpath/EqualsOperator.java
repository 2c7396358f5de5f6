/*
 * Binary operator for XPath equality, wrapping the comparison as a boolean.
 */
package com.minetra.xpath;

public class EqualsOperator extends BinaryOperator{
    
    @Override
    public XPathObject evaluate(XPathObject operand1, XPathObject operand2){
        return new BooleanResult(operand1.equalTo(operand2));    
    }

}
