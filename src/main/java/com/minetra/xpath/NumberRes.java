/*
 * Literal number expression; go always returns the stored value.
 */
package com.minetra.xpath;

public class NumberRes extends XPathEvaluator {
  private double value;

  public NumberRes(double number){
    value = number;
  }

  public XPathResult go(){
    return new XPathNumberResult(value);
  }
}
