/*
 * Binary operator returning left.plus(right) as a number result.
 */
package com.minetra.xpath;

public class Plus extends XPathOperator {

  public XPathResult go(XPathResult left, XPathResult right){
    return new XPathNumberResult(left.plus(right));
  }

}
