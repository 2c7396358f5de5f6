/*
 * Evaluates to the constant boolean true, whatever the context.
 */
package com.minetra.xpath;

public class TrueVal extends XPathEvaluator {
    
    public XPathResult go() {
        return new XPathBooleanResult(true);
    }
}
