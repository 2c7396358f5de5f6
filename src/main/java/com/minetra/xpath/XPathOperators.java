package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.math.BigDecimal;

/**
 * Comparison operations and value conversions on XPath expression results.
 */
public abstract class XPathOperators {
    /**
     * The equality operation on Expression results.
     */
    public boolean equal(BooleanResult arg1, BooleanResult arg2) {
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(BooleanResult arg1, NodeSetResult arg2) {
      // When one side is a boolean, a node set takes part only through its boolean value, and its
      // node contents are never read.
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(BooleanResult arg1, NumberValue arg2) {
      // A number facing a boolean is compared as a boolean, through its own getBooleanValue, not
      // as the number 0 or 1.
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(BooleanResult arg1, StringValue arg2) {
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NodeSetResult arg1, BooleanResult arg2) {
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NodeSetResult arg1, NodeSetResult arg2) {
      // Existential comparison: true as soon as any node of arg1 has the same string value as any
      // node of arg2. If either set is empty, no pair is tried and the result is false.
      NodeSet set1=arg1.toNodeSet();
      NodeSet set2=arg2.toNodeSet();
      DomLocation node1=set1.firstNode();
      while(node1!=null) {
        // set2 is restarted with firstNode for every node of set1 so that each pair is tried, at a
        // cost of the product of the two set sizes.
        DomLocation node2=set2.firstNode();
        while(node2!=null) {
          // String values are compared exactly, character by character, with no whitespace
          // trimming or case folding.
          if((node1.getStringValue()).equals(node2.getStringValue()))
            return true;
            
            node2 = set2.nextNode();
        }
        
        node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NodeSetResult arg1, NumberValue arg2) {
      // True if any node's text, parsed as a number, equals dbl. Text that does not parse becomes
      // NaN and never matches, not even a NaN dbl.
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {
	if(stringToNumber(node1.getStringValue())==dbl)
	  return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NodeSetResult arg1, StringValue arg2) {
      // True when some node's string value matches str exactly. An empty set gives false.
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      String str=arg2.getStringValue();
      while(node1!=null) {
	if((node1.getStringValue()).compareTo(str)==0)
	  return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NumberValue arg1, BooleanResult arg2) {
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NumberValue arg1, NodeSetResult arg2) {
      // Same test as equal(NodeSetResult, NumberValue) with the operands swapped. Equality is
      // symmetric, so the result is the same.
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {
	if(stringToNumber(node2.getStringValue())==dbl)
	  return true;

	node2 = set2.nextNode();
      }
      
      return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NumberValue arg1, NumberValue arg2) {
      // NaN is never equal to anything, itself included, so two NaN numbers compare false here.
      if((arg1.getNumberValue()) == (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(NumberValue arg1, StringValue arg2) {
      // A number and a string are compared through both getNumberValue results, not as text.
      if((arg1.getNumberValue()) == (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(StringValue arg1, BooleanResult arg2) {
      if((arg1.getBooleanValue()) == (arg2.getBooleanValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(StringValue arg1, NodeSetResult arg2) {
      // Same existential string test as equal(NodeSetResult, StringValue) with the operands
      // swapped.
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      String str=arg1.getStringValue();
      while(node2!=null) {
	if((node2.getStringValue()).compareTo(str)==0)
	  return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(StringValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) == (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The equality operation on Expression results.
     */
    public boolean equal(StringValue arg1, StringValue arg2) {
      // The only pair of plain values compared as text. Mixed pairs go through numbers or
      // booleans.
      if((arg1.getStringValue()).compareTo(arg2.getStringValue())==0)
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(BooleanResult arg1, BooleanResult arg2) {
      // Relational operators compare both sides as numbers, whatever their types.
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(BooleanResult arg1, NodeSetResult arg2) {
      // The node set is reduced to its boolean value, then to 1.0 or 0.0 by booleanToNumber. Its
      // node contents play no further part.
      if((arg1.getNumberValue()) < (booleanToNumber(arg2.getBooleanValue())))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(BooleanResult arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(BooleanResult arg1, StringValue arg2) {
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NodeSetResult arg1, BooleanResult arg2) {
      if((booleanToNumber(arg1.getBooleanValue())) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NodeSetResult arg1, NodeSetResult arg2) {
      // True if some node of arg1 is numerically less than some node of arg2. Non-numeric text
      // yields NaN, every comparison with NaN is false, and so such nodes never contribute.
      NodeSet set1=arg1.toNodeSet();
      NodeSet set2=arg2.toNodeSet();
      DomLocation node1=set1.firstNode();
      while(node1!=null) {
        DomLocation node2=set2.firstNode();
        while(node2!=null) {
          if((stringToNumber(node1.getStringValue()))<(stringToNumber(node2.getStringValue())))
            return true;
            
            node2 = set2.nextNode();
        }

        node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NodeSetResult arg1, NumberValue arg2) {
      // True if any node's numeric value is below dbl. An empty set or a NaN dbl always gives
      // false.
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {
	if((stringToNumber(node1.getStringValue()))<(dbl))
	return true;

	node1 = set1.nextNode();
      } 
      return false;
    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NodeSetResult arg1, StringValue arg2) {
      // The string operand is converted to a number once. Node texts are parsed one by one and
      // compared numerically, never as strings.
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {		
	if((stringToNumber(node1.getStringValue()))<(dbl))
	return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NumberValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NumberValue arg1, NodeSetResult arg2) {
      // Operand order is kept with the number on the left, so this asks whether dbl is below some
      // node's value.
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {	  
	if(dbl<(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NumberValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) < arg2.getNumberValue())
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(NumberValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) < arg2.getNumberValue())
	return true;
      else	
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(StringValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(StringValue arg1, NodeSetResult arg2) {
      NodeSet set2 = arg2.toNodeSet();
      DomLocation node2 = set2.firstNode();
      double dbl = arg1.getNumberValue();
      while(node2!=null) {
        
        if(dbl<(stringToNumber(node2.getStringValue())))
          return true;

        node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(StringValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than operation on Expression results.
     */
    public boolean lessThan(StringValue arg1, StringValue arg2) {
      // Two strings are ordered by their numeric values, never alphabetically.
      if((arg1.getNumberValue()) < (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(BooleanResult arg1, BooleanResult arg2) {
      // <= is tested directly, not as the negation of >. With a NaN operand, both a <= b and a > b
      // are false.
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(BooleanResult arg1, NodeSetResult arg2) {
      if((arg1.getNumberValue()) <= (booleanToNumber(arg2.getBooleanValue())))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(BooleanResult arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(BooleanResult arg1, StringValue arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NodeSetResult arg1, BooleanResult arg2) {
      if((booleanToNumber(arg1.getBooleanValue())) <= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NodeSetResult arg1, NodeSetResult arg2) {
      // Existential like the other set-to-set comparisons. A pair with NaN text fails both <= and
      // >, so lessThanOrEqual and greaterThan can both be false for the same two sets.
      NodeSet set1=arg1.toNodeSet();
      NodeSet set2=arg2.toNodeSet();
      DomLocation node1=set1.firstNode();
      while(node1!=null) {  
        DomLocation node2=set2.firstNode();
        while(node2!=null) {
  	if((stringToNumber(node1.getStringValue()))<=(stringToNumber(node2.getStringValue())))
  	return true;
  	
  	node2 = set2.nextNode();
        }
	
	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NodeSetResult arg1, NumberValue arg2) {
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {
	if(stringToNumber(node1.getStringValue())<=dbl)
	return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NodeSetResult arg1, StringValue arg2) {
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {
	if(stringToNumber(node1.getStringValue())<=dbl)
	return true;
	
	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NumberValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NumberValue arg1, NodeSetResult arg2) {
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {	
	if(dbl<=(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NumberValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(NumberValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(StringValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(StringValue arg1, NodeSetResult arg2) {
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {			
	if(dbl<=(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(StringValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The less than or equal operation on Expression results.
     */
    public boolean lessThanOrEqual(StringValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) <= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(BooleanResult arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(BooleanResult arg1, NodeSetResult arg2) {
      if((arg1.getNumberValue()) > (booleanToNumber(arg2.getBooleanValue())))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(BooleanResult arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(BooleanResult arg1, StringValue arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NodeSetResult arg1, BooleanResult arg2) {
      if((booleanToNumber(arg1.getBooleanValue())) > (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NodeSetResult arg1, NodeSetResult arg2) {
      // Every pair is tried, so the result matches lessThan with the two sets swapped.
      NodeSet set1=arg1.toNodeSet();
      NodeSet set2=arg2.toNodeSet();
      DomLocation node1=set1.firstNode();
      while(node1!=null) {
	DomLocation node2=set2.firstNode();
        while(node2!=null) {
          if((stringToNumber(node1.getStringValue()))>(stringToNumber(node2.getStringValue())))
            return true;
            
            node2 = set2.nextNode();
        }

        node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NodeSetResult arg1, NumberValue arg2) {
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {	
	if((stringToNumber(node1.getStringValue()))>dbl)
	return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NodeSetResult arg1, StringValue arg2) {
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {	
	if((stringToNumber(node1.getStringValue()))>dbl)
	return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NumberValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NumberValue arg1, NodeSetResult arg2) {
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {	
	if(dbl>(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NumberValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(NumberValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(StringValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else		
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(StringValue arg1, NodeSetResult arg2) {
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {			
	if(dbl>(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      } 
      return false;
    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(StringValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than operation on Expression results.
     */
    public boolean greaterThan(StringValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) > (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(BooleanResult arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(BooleanResult arg1, NodeSetResult arg2) {
      if((arg1.getNumberValue()) >= (booleanToNumber(arg2.getBooleanValue())))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(BooleanResult arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(BooleanResult arg1, StringValue arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NodeSetResult arg1, BooleanResult arg2) {
      if((booleanToNumber(arg1.getBooleanValue())) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NodeSetResult arg1, NodeSetResult arg2) {
      NodeSet set1=arg1.toNodeSet();
      NodeSet set2=arg2.toNodeSet();
      DomLocation node1=set1.firstNode();
      while(node1!=null) {
	DomLocation node2=set2.firstNode();
          while(node2!=null) {
	    if((stringToNumber(node1.getStringValue()))>=(stringToNumber(node2.getStringValue())))
	    return true;
	
	    node2 = set2.nextNode();
          }
          
          node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NodeSetResult arg1, NumberValue arg2) {
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {
	if(stringToNumber(node1.getStringValue())>=dbl)
	return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NodeSetResult arg1, StringValue arg2) {
      NodeSet set1=arg1.toNodeSet();
      DomLocation node1=set1.firstNode();
      double dbl=arg2.getNumberValue();
      while(node1!=null) {
	if(stringToNumber(node1.getStringValue())>=dbl)
	return true;

	node1 = set1.nextNode();
      }
      return false;
    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NumberValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else		
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NumberValue arg1, NodeSetResult arg2) {
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {	

	if(dbl>=(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NumberValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else	
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(NumberValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else		
	return false;
    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(StringValue arg1, BooleanResult arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(StringValue arg1, NodeSetResult arg2) {
      NodeSet set2=arg2.toNodeSet();
      DomLocation node2=set2.firstNode();
      double dbl=arg1.getNumberValue();
      while(node2!=null) {			
	if(dbl>=(stringToNumber(node2.getStringValue())))
	return true;

	node2 = set2.nextNode();
      }
      return false;
    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(StringValue arg1, NumberValue arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    /**
     * The greater than or eqal operation on Expression results.
     */
    public boolean greaterThanOrEqual(StringValue arg1, StringValue arg2) {
      if((arg1.getNumberValue()) >= (arg2.getNumberValue()))
	return true;
      else
	return false;

    }

    //----------------------------------------------------------------------
    //   Conversions
    //

    
    /**
     * Converts a node set into a boolean value.
     */
    public boolean nodeSetToBoolean(NodeSet nodes) {
        return nodes.getBooleanValue();
    }

    /**
     * Converts a double into a boolean value.
     */
    public boolean numberToBoolean(double number) {
      // number!=number holds only for NaN. -0.0 equals 0.0, so both zeros give false, while 0.5
      // gives true.
      if((number!=number)) // NaN
      return false;
      
      return number != 0.0;
    }

    /**
     * Converts a string into a boolean value.
     */
    public boolean stringToBoolean(String s) {
      // Any non-empty string is true, including "false" and " ". Only a string of length zero
      // gives false.
      return s.length() != 0;
    }

    /**
     * Converts a boolean right into a double.
     */
    public double booleanToNumber(boolean boolean_right) {

      // Boolean true is converted to 1. Boolean false is converted to 0
      if(boolean_right)
	return 1.0;
      else
	return 0.0;

    }

    /**
     * Converts a node set into a double.
     */
    public double nodeSetToNumber(NodeSet nodes) {
      // The whole set is converted through the iterator's string value, then parsed the same way
      // as stringToNumber.
      String string_right = nodes.getStringValue();

      try {
	return Double.valueOf(string_right).doubleValue();
      } catch (NumberFormatException e) {
	return 0.0 / 0.0; // returns an internally represented NaN
      }
    }    

    /**
     * Converts a string into a double value.
     */
    public double stringToNumber(String string_right) {
      try {
        // Double.valueOf trims surrounding whitespace and accepts Java literal forms. So " 12 "
        // gives 12.0, "1e3" gives 1000.0 and "Infinity" gives positive infinity.
        return Double.valueOf(string_right).doubleValue();
      } catch(NumberFormatException e) {
        return 0.0/0.0; // returns an internally represented NaN 
      }
    }

    /**
     * Converts a node into a double.
     */
    public double nodeToNumber(DomLocation node) {
      try {
        // The same parse as stringToNumber, applied to one node's text.
        return Double.valueOf(node.getStringValue()).doubleValue();
      } catch (NumberFormatException e) {
        return 0.0/0.0; // returns an internally represented NaN        
      }
    }

    /**
     * Converts a boolean right into a string.
     */
    public String booleanToString(boolean right) {
      if(right)
	return "true";
      else
	return "false";

    }

    /**
     * Converts a node set into a string value.
     */
    public String nodeSetToString(NodeSet nodes) {
	return nodes.getStringValue();
    }

    /**
     * Converts a number into a string.
     */
    public String numberToString(double number) {
      // Infinities and NaN get fixed spellings before the integer check.
      if(number == Double.POSITIVE_INFINITY) {
        return "Infinity";
      } else if (number == Double.NEGATIVE_INFINITY) {
        return "-Infinity";
      } else if (Double.isNaN(number) ) {
        return "NaN";
      } else if( number == (int)number ) {
        return Integer.toString((int)number);
      } else {
        // Other values use plain decimal form: 2.5 gives "2.5" and 0.0001 gives "0.0001".
        return new BigDecimal(Double.toString(number)).stripTrailingZeros().toPlainString();
      }
    }

    /**
     * Normalizes the specified string.
     */
    public String normalize(String s) {

      int len = s.length();
      // The output is never longer than s, so a buffer of len characters is enough.
      char resultArray[] = new char[len];
      // Starting cOld as a space makes leading whitespace count as part of a run, so it is
      // dropped.
      char cOld = ' ';
      int resultCounter = 0;

      for(int i = 0; i < len; i++)
      {
        char c = s.charAt(i);
        // Only the first character of each whitespace run is kept, unchanged, so "a\t\n b" becomes
        // "a\tb" and runs are not turned into a space. Character.isWhitespace excludes the
        // no-break space U+00A0, so it is kept as text.
        if(Character.isWhitespace(c) && Character.isWhitespace(cOld))
        {
          cOld = c;        
        } else 
        {
          resultArray[resultCounter] = c;
          resultCounter++;
          cOld = c;
        }    
      }
      
      if(resultCounter > 0)
      {
        // After collapsing, at most one trailing whitespace character can remain, so dropping one
        // is enough: "  a  b  " gives "a b".
        if(Character.isWhitespace(resultArray[resultCounter-1]))
          return new String(resultArray, 0, resultCounter-1);
        else            
          return new String(resultArray, 0, resultCounter);
      } 
      else
      {
        // Input that is empty or all whitespace yields an empty result.
        return "";
      }
      
    }

    
}
