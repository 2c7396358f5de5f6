/*
 * Binary operator for XPath addition, wrapping the sum as a number.
 */
package com.minetra.xpath;

public class AdditionOperator extends BinaryOperator{

    @Override
    public XPathObject evaluate(XPathObject operand1, XPathObject operand2){
        return new NumberValue(operand1.add(operand2));    
    }

    
}
