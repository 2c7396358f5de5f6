/*
 * Base for operators that take two XPath values and produce one result.
 */
package com.minetra.xpath;

public abstract class BinaryOperator {
    public abstract XPathObject evaluate(XPathObject left, XPathObject right);
}
