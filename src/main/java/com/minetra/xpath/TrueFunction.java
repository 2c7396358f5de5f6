/*
 * Always evaluates to a true BooleanResult, whatever the context.
 */
package com.minetra.xpath;

/**
 * true function
 */
public class TrueFunction extends XPathExpressionBase {

    /** 
     * Constructor for TrueFunction.
     */
    public TrueFunction() {
        super();
    }

    @Override
    public XPathObject evaluate() {
        return new BooleanResult(true);
    }

}
