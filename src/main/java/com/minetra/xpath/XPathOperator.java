package com.minetra.xpath;

/**
 * Internal class to abstract operators. An instance of an
 * XPathOperator classes can be instantiated and always does the same thing.
 */
public abstract class XPathOperator {
    /**
     * The main method for this object.
     * @param arg1 is assumed to be the main instance for this function.
     * By definition this is the first argument of this function.
     * @param arg2 could be any XPathResult.
     * @see com.minetra.xpath.NodeSet
     * @see com.minetra.xpath.XPathResult
     */        
     public abstract XPathResult go(XPathResult arg1, XPathResult arg2);
}
