/*
 * Binary operator for XPath subtraction, wrapping the difference as a number value.
 */
package com.minetra.xpath;

public class SubtractionOperator extends BinaryOperator{

    @Override
    public XPathObject evaluate(XPathObject operand1, XPathObject operand2){
        return new NumberValue(operand1.subtract(operand2));    
    }
    
}
