/*
 * Wraps left.isEqual(right) in a boolean result; XPathResult.isEqual decides the comparison.
 */
package com.minetra.xpath;

/** equality operator */
public class Equal extends XPathOperator
{
    public Equal()
    {
        super();
    }


    public XPathResult go(XPathResult left, XPathResult right)
    {
        return new XPathBooleanResult(left.isEqual(right));
    }

}
