/*
 * Constant expression: each evaluate call wraps the stored double in a new NumberValue, whatever
 * the context.
 */
package com.minetra.xpath;

public class NumberLiteral extends XPathExpressionBase{
 
    private double value;

    public NumberLiteral(double number){
        value = number;
    }
    
    @Override
    public XPathObject evaluate(){
        return new NumberValue(value);
    }
}
