/*
 * Binary operator that yields a boolean from left.isNotEqual(right).
 */
package com.minetra.xpath;

public class NotEqual extends XPathOperator {

  public XPathResult go(XPathResult left, XPathResult right){
    return new XPathBooleanResult(left.isNotEqual(right));
  }
}
