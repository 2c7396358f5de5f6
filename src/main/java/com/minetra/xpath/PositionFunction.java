/*
 * Returns the current context position as a number value.
 */
package com.minetra.xpath;

public class PositionFunction extends XPathExpressionBase {
    @Override
    public XPathObject evaluate(){
        return new NumberValue(contextPosition); 
    }
}
