/*
 * Wraps a NodeSet as an XPath result value. Its boolean and string values come from the set, and
 * its number is the set's string value parsed as a double, or NaN when parsing fails. Each
 * comparison that takes an XPathObject hands itself to the other operand's method of the same
 * name, where Java overload resolution picks the NodeSetResult overload. The typed overloads below
 * then call the shared operator routines with the operands as (other, this), so the left operand
 * stays first.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class NodeSetResult extends XPathObject {
  /**
   * Replaced through setNodeSet, so every value method reads whichever set was stored last.
   */
  private NodeSet nodeSet;

  public NodeSetResult(NodeSet nodeSet) {
    this.nodeSet = nodeSet;
  }

  // type code of a node-set result
  @Override
  public short getType() {
    return 1;
  }

  @Override
  public boolean getBooleanValue() {
    return nodeSet.getBooleanValue();
  }

  @Override
  public NodeSet toNodeSet() {
    return nodeSet;
  }
  
  @Override
  public double getNumberValue() {
    String string_right = getStringValue();

    try {
      // Double.valueOf trims surrounding whitespace, so a string value of " 12 " gives 12.0, while
      // "abc" throws and falls through to NaN.
      return Double.valueOf(string_right).doubleValue();
    } catch (NumberFormatException e) {
      return 0.0 / 0.0; // returns an internally represented NaN
    }
  }
  
  @Override
  public String getStringValue() {
    return nodeSet.getStringValue();
  }

  @Override
  public boolean equalTo(XPathObject other) {
    return other.equalTo(this);
  }

  @Override
  public boolean lessThan(XPathObject other) {
    return other.lessThan(this);
  }

  @Override
  public boolean lessThanOrEqual(XPathObject other) {
    return other.lessThanOrEqual(this);
  }
    
  @Override
  public boolean greaterThan(XPathObject other) {
    return other.greaterThan(this);
  }

  @Override
  public boolean greaterThanOrEqual(XPathObject other) {
    return other.greaterThanOrEqual(this);
  }
  
  @Override
  public boolean notEqualTo(XPathObject other) {    
    // Against a boolean the set counts as its boolean value, so this is the negation of equalTo.
    // Otherwise it is true if some node's string value differs from the other operand, as for the
    // other comparisons; an empty set gives false.
    if (other.getType() == 2)
      return !equalTo(other);
    for (DomLocation node = nodeSet.firstNode(); node != null; node = nodeSet.nextNode()) {
      // Each node's string value is wrapped as a StringValue so that node is compared with other
      // on its own; the first node that differs ends the loop.
      if (new StringValue(node.getStringValue()).notEqualTo(other))
        return true;
    }
    return false;
  }
    
  //-----------------------
  
  @Override
  public boolean equalTo(BooleanResult other) {
    // Reached when other was the left operand of its own equalTo call, so passing (other, this)
    // keeps that operand order.
    return equal(other, this);
  }  

  @Override
  public boolean equalTo(NodeSetResult other) {
    // Two sets are equal when any node's string value in one matches any node's string value in
    // the other, found by a nested scan.
    return equal(other, this);
  }  

  @Override
  public boolean equalTo(NumberValue other) {
    return equal(other, this);
  }

  @Override
  public boolean equalTo(StringValue other) {
    return equal(other, this);
  }

  @Override
  public boolean lessThan(BooleanResult other) {
    // Order matters here because other is the left operand, so the result is true when other is
    // below this set.
    return lessThan(other, this);
  }
  
  @Override
  public boolean lessThan(NodeSetResult other) {
    return lessThan(other, this);
  }

  @Override
  public boolean lessThan(NumberValue other) {
    return lessThan(other, this);
  }

  @Override
  public boolean lessThan(StringValue other) {
    return lessThan(other, this);
  }

  @Override
  public boolean lessThanOrEqual(BooleanResult other) {
    return lessThanOrEqual(other, this);
  }
  
  @Override
  public boolean lessThanOrEqual(NodeSetResult other) {
    return lessThanOrEqual(other, this);
  }

  @Override
  public boolean lessThanOrEqual(NumberValue other) {
    return lessThanOrEqual(other, this);
  }

  @Override
  public boolean lessThanOrEqual(StringValue other) {
    return lessThanOrEqual(other, this);
  }

  @Override
  public boolean greaterThan(BooleanResult other) {
    return greaterThan(other, this);
  }

  @Override
  public boolean greaterThan(NodeSetResult other) {
    return greaterThan(other, this);
  }

  @Override
  public boolean greaterThan(NumberValue other) {
    return greaterThan(other, this);
  }

  @Override
  public boolean greaterThan(StringValue other) {
    return greaterThan(other, this);
  }

  @Override
  public boolean greaterThanOrEqual(BooleanResult other) {
    return greaterThanOrEqual(other, this);
  }

  @Override
  public boolean greaterThanOrEqual(NodeSetResult other) {
    return greaterThanOrEqual(other, this);
  }

  @Override
  public boolean greaterThanOrEqual(NumberValue other) {
    return greaterThanOrEqual(other, this);
  }
 
  @Override
  public boolean greaterThanOrEqual(StringValue other) {
    return greaterThanOrEqual(other, this);
  }
 
  @Override
  public void setNodeSet(NodeSet set) {
    // Values are not cached, so the next value read or comparison uses the new set.
    this.nodeSet = set;
  }
}
