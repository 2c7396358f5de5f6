/*
 * Decides XPath equality and ordering between two evaluated results, each of which is a boolean, a
 * node set, a number or a string, with an overload for every pairing of the four types under each
 * of the five operators. Equality picks a common type: boolean when either side is boolean, then
 * node-set membership, then number when either side is a number, and string only for two strings.
 * All ordering methods compare numbers, converting booleans to 1 or 0 and parsing strings and node
 * text. A node set satisfies a test when at least one of its nodes, or one pair of nodes, does.
 * The conversion helpers at the end do that parsing and formatting and keep no state, so the class
 * holds nothing between calls.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.math.BigDecimal;

/**
 * Determines the result of comparison of two XPathAtomicResults
 * of the same or different type. The types that are to be compared
 * here are: booleans, numbers, strings and nodesets.
 *  <p>
 * The semantics of the comparisons are made such that they follow the draft 
 * proposal from the W3C; see http://www.w3.org/TR
 * <p>
 * The function isEqual determines if two XPathAtomicResults are equal
 * and returns a boolean value.
 * <p>
 * Four functions are implemented to determine which of two XPathAtomicResults
 * is the greater or smaller (=comparison): 
 * <br>isLessThan, isGreaterThan, isLessThanOrEqual and isGreaterThanOrEqual.
 * <br>
 * The left-hand side of this comparison is the first argument of the method 
 * call. These functions return a boolean value.
 * <p>
 * This class also contains functions which return a conversion of one type 
 * to another (e.g. conversion of a boolean to a string), as defined in the draft
 * proposal of the W3C.
 */

public abstract class XPathComparator {
	
	// booleans
	public boolean isEqual(XPathBooleanResult left, XPathBooleanResult right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isEqual(XPathBooleanResult left, XPathNodeSetResult right) {
		// The node set is not searched node by node here: it is reduced to its own boolean value,
		// which is then compared with the left boolean.
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isEqual(XPathBooleanResult left, XPathNumberResult right) {
		// The number is compared through its result's boolean value, so any two results that both
		// convert to true are equal regardless of their numeric difference.
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}
	} 
	public boolean isEqual(XPathBooleanResult left, XPathStringResult right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	// nodesets
	public boolean isEqual(XPathNodeSetResult left, XPathBooleanResult right) {
		// As in the reversed overload, a boolean on either side makes the comparison boolean,
		// which is why this does not walk the set.
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isEqual(XPathNodeSetResult left, XPathNodeSetResult right) {
		// Pairwise search: the right set is restarted with getFirst for each left node, and the
		// first pair of nodes with identical string values ends it. For {"a","b"} against {"b"}
		// the match is found on the second left node. If either set is empty no pair is tried and
		// the result is false.
		NodeSet set1 = left.getNodeSetValue();
		NodeSet set2 = right.getNodeSetValue();
		DomLocation node1 = set1.getFirst();
		DomLocation node2;
		while (node1 != null) {
			node2 = set2.getFirst();
			while (node2 != null) {
				if (node1.getStringValue().equals(node2.getStringValue())) {
					return true;
				}
				node2 = set2.getNext();
			}
			node1 = set1.getNext();
		}
		return false;
	}
	public boolean isEqual(XPathNodeSetResult left, XPathNumberResult right) {
		// Each node's text is parsed with getNumberValue(String), so a node "3.0" equals the
		// number 3. Text that fails to parse yields NaN, and NaN equals nothing, not even a NaN
		// right-hand value.
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			if (getNumberValue(node.getStringValue()) == d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	public boolean isEqual(XPathNodeSetResult left, XPathStringResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		String s = right.getStringValue();
		while (node != null) {
			// compareTo returning 0 means the two strings hold the same characters, so this is an
			// exact, case-sensitive match.
			if (node.getStringValue().compareTo(s) == 0) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	// numbers
	public boolean isEqual(XPathNumberResult left, XPathBooleanResult right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}		
	} 
	public boolean isEqual(XPathNumberResult left, XPathNodeSetResult right) {
		// Mirror of the node set versus number overload with the sides swapped; equality is
		// symmetric, so the result is the same.
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			if (getNumberValue(node.getStringValue()) == d) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isEqual(XPathNumberResult left, XPathNumberResult right) {
		// Plain double equality: 0.0 and -0.0 count as equal, while NaN is never equal to
		// anything, itself included.
		if (left.getNumberValue() == right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isEqual(XPathNumberResult left, XPathStringResult right) {
		// A number beside a string forces a numeric comparison, so the string side is read through
		// its number value, not its text.
		if (left.getNumberValue() == right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	// strings
	public boolean isEqual(XPathStringResult left, XPathBooleanResult right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isEqual(XPathStringResult left, XPathNodeSetResult right) {
		// Same exact-text search as the node set versus string overload, scanning the right-hand
		// set.
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		String s = left.getStringValue();
		while (node != null) {
			if (node.getStringValue().compareTo(s) == 0) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isEqual(XPathStringResult left, XPathNumberResult right) {
		// Numeric even though the left side is a string, so "5" and "5.0" compare as equal here
		// but not under the string-string overload.
		if (left.getNumberValue() == right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isEqual(XPathStringResult left, XPathStringResult right) {
		// Only two strings are compared as text.
		if (left.getStringValue().compareTo(right.getStringValue()) == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	//------------ isLessThan ----------------------
	// booleans
	public boolean isLessThan(XPathBooleanResult left, XPathBooleanResult right) {
		// Booleans are ordered by number value, where the ordering overloads take true as 1 and
		// false as 0, so only false < true holds.
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThan(XPathBooleanResult left, XPathNodeSetResult right) {
		// The node set is collapsed to its boolean and then to 1 or 0 through
		// getNumberValue(boolean). With left false (0) and a node set whose boolean is true (1), 0
		// < 1 gives true.
		if (left.getNumberValue() < getNumberValue(right.getBooleanValue())) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThan(XPathBooleanResult left, XPathNumberResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	} 
	public boolean isLessThan(XPathBooleanResult left, XPathStringResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	// nodesets
	public boolean isLessThan(XPathNodeSetResult left, XPathBooleanResult right) {
		// Same reduction as above but on the left side: the node set counts as 1 or 0, never per
		// node.
		if (getNumberValue(left.getBooleanValue()) < right.getNumberValue()) { 
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isLessThan(XPathNodeSetResult left, XPathNodeSetResult right) {
		NodeSet set1 = left.getNodeSetValue();
		NodeSet set2 = right.getNodeSetValue();
		DomLocation node1 = set1.getFirst();
		DomLocation node2;
		while (node1 != null) {
			node2 = set2.getFirst();
			while (node2 != null) {
				// True as soon as any left node's number is below any right node's. {"1","x"}
				// against {"0","2"}: 1 < 0 fails, 1 < 2 succeeds. Because the test is existential,
				// this and isGreaterThan can both be true for the same two sets, and unparsable
				// nodes (NaN) never satisfy either.
				if (getNumberValue(node1.getStringValue()) < getNumberValue(node2.getStringValue()) ) {
					return true;
				}
				node2 = set2.getNext();
			}
			node1 = set1.getNext();
		}
		return false;
	}
	public boolean isLessThan(XPathNodeSetResult left, XPathNumberResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			// Any single node below d is enough; an empty set gives false.
			if (getNumberValue(node.getStringValue()) < d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	public boolean isLessThan(XPathNodeSetResult left, XPathStringResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		// The string is converted to a number once, before the loop, so the test is numeric: a
		// node "9" against the string "10" gives 9 < 10, true, unlike text order.
		double d = right.getNumberValue();
		while (node != null) {
			if (getNumberValue(node.getStringValue()) < d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	// numbers
	public boolean isLessThan(XPathNumberResult left, XPathBooleanResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isLessThan(XPathNumberResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			// The number stays on the left of the operator, so this asks whether d is below some
			// node, which is not the same as the node-set-first overload with its arguments
			// swapped.
			if (d < getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isLessThan(XPathNumberResult left, XPathNumberResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThan(XPathNumberResult left, XPathStringResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	// strings
	public boolean isLessThan(XPathStringResult left, XPathBooleanResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isLessThan(XPathStringResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			// Left string parsed once to d; a left string that does not parse makes d NaN, and
			// then no node can satisfy the test.
			if (d < getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isLessThan(XPathStringResult left, XPathNumberResult right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThan(XPathStringResult left, XPathStringResult right) {
		// Two strings are still ordered numerically: "2" < "10" is true, and "abc" against
		// anything is false because it becomes NaN.
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}	
	//------------ isLessThanOrEqual ----------------------
	// booleans
	public boolean isLessThanOrEqual(XPathBooleanResult left, XPathBooleanResult right) {
		// With NaN on either side <= is false, so this is not simply the negation of
		// isGreaterThan: a string "abc" against 5 fails both.
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThanOrEqual(XPathBooleanResult left, XPathNodeSetResult right) {
		// Node set reduced to 1 or 0 through its boolean, as in isLessThan.
		if (left.getNumberValue() <= getNumberValue(right.getBooleanValue())) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThanOrEqual(XPathBooleanResult left, XPathNumberResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	} 
	public boolean isLessThanOrEqual(XPathBooleanResult left, XPathStringResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	// nodesets
	public boolean isLessThanOrEqual(XPathNodeSetResult left, XPathBooleanResult right) {
		if (getNumberValue(left.getBooleanValue()) <= right.getNumberValue()) { 
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isLessThanOrEqual(XPathNodeSetResult left, XPathNodeSetResult right) {
		NodeSet set1 = left.getNodeSetValue();
		NodeSet set2 = right.getNodeSetValue();
		DomLocation node1 = set1.getFirst();
		DomLocation node2;
		while (node1 != null) {
			node2 = set2.getFirst();
			while (node2 != null) {
				// Existential over pairs like isLessThan; a single pair of equal numbers such as
				// "2" and "2.0" is enough.
				if (getNumberValue(node1.getStringValue()) <= getNumberValue(node2.getStringValue()) ) {
					return true;
				}
				node2 = set2.getNext();
			}
			node1 = set1.getNext();
		}
		return false;
	}
	public boolean isLessThanOrEqual(XPathNodeSetResult left, XPathNumberResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			// Any node at or below d makes the result true.
			if (getNumberValue(node.getStringValue()) <= d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	public boolean isLessThanOrEqual(XPathNodeSetResult left, XPathStringResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		// Right string parsed once; unparsable text gives NaN and therefore false for every node.
		double d = right.getNumberValue();
		while (node != null) {
			if (getNumberValue(node.getStringValue()) <= d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	// numbers
	public boolean isLessThanOrEqual(XPathNumberResult left, XPathBooleanResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isLessThanOrEqual(XPathNumberResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			// d stays on the left, so the question is whether some node is at or above d.
			if (d <= getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isLessThanOrEqual(XPathNumberResult left, XPathNumberResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThanOrEqual(XPathNumberResult left, XPathStringResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	// strings
	public boolean isLessThanOrEqual(XPathStringResult left, XPathBooleanResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isLessThanOrEqual(XPathStringResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			if (d <= getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isLessThanOrEqual(XPathStringResult left, XPathNumberResult right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLessThanOrEqual(XPathStringResult left, XPathStringResult right) {
		// Numeric comparison of two strings, as in isLessThan; "07" <= "7" is true because both
		// parse to 7.
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	//------------ isGreaterThan ----------------------
	// booleans
	public boolean isGreaterThan(XPathBooleanResult left, XPathBooleanResult right) {
		// Only true > false holds, since the values are 1 and 0.
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThan(XPathBooleanResult left, XPathNodeSetResult right) {
		// Node set reduced to 1 or 0 via its boolean; left true (1) against a node set whose
		// boolean is false (0) gives true.
		if (left.getNumberValue() > getNumberValue(right.getBooleanValue())) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThan(XPathBooleanResult left, XPathNumberResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	} 
	public boolean isGreaterThan(XPathBooleanResult left, XPathStringResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	// nodesets
	public boolean isGreaterThan(XPathNodeSetResult left, XPathBooleanResult right) {
		if (getNumberValue(left.getBooleanValue()) > right.getNumberValue()) { 
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isGreaterThan(XPathNodeSetResult left, XPathNodeSetResult right) {
		NodeSet set1 = left.getNodeSetValue();
		NodeSet set2 = right.getNodeSetValue();
		DomLocation node1 = set1.getFirst();
		DomLocation node2;
		while (node1 != null) {
			node2 = set2.getFirst();
			while (node2 != null) {
				// True when some left node's number exceeds some right node's; the inner set is
				// restarted for every left node.
				if (getNumberValue(node1.getStringValue()) > getNumberValue(node2.getStringValue()) ) {
					return true;
				}
				node2 = set2.getNext();
			}
			node1 = set1.getNext();
		}
		return false;
	}
	public boolean isGreaterThan(XPathNodeSetResult left, XPathNumberResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			// Any one node above d suffices; nodes whose text does not parse never count.
			if (getNumberValue(node.getStringValue()) > d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	public boolean isGreaterThan(XPathNodeSetResult left, XPathStringResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			if (getNumberValue(node.getStringValue()) > d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	// numbers
	public boolean isGreaterThan(XPathNumberResult left, XPathBooleanResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isGreaterThan(XPathNumberResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			// The number stays on the left, so this asks whether d exceeds some node in the set.
			if (d > getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isGreaterThan(XPathNumberResult left, XPathNumberResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThan(XPathNumberResult left, XPathStringResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	// strings
	public boolean isGreaterThan(XPathStringResult left, XPathBooleanResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isGreaterThan(XPathStringResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			if (d > getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isGreaterThan(XPathStringResult left, XPathNumberResult right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThan(XPathStringResult left, XPathStringResult right) {
		// Two strings are compared as numbers, not by text order.
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}	
	//------------ isGreaterThanOrEqual ----------------------
	// booleans
	public boolean isGreaterThanOrEqual(XPathBooleanResult left, XPathBooleanResult right) {
		// Only false >= true fails, as 0 >= 1 is false.
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThanOrEqual(XPathBooleanResult left, XPathNodeSetResult right) {
		// Same 1-or-0 reduction of the node set through its boolean.
		if (left.getNumberValue() >= getNumberValue(right.getBooleanValue())) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThanOrEqual(XPathBooleanResult left, XPathNumberResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	} 
	public boolean isGreaterThanOrEqual(XPathBooleanResult left, XPathStringResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	// nodesets
	public boolean isGreaterThanOrEqual(XPathNodeSetResult left, XPathBooleanResult right) {
		if (getNumberValue(left.getBooleanValue()) >= right.getNumberValue()) { 
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isGreaterThanOrEqual(XPathNodeSetResult left, XPathNodeSetResult right) {
		NodeSet set1 = left.getNodeSetValue();
		NodeSet set2 = right.getNodeSetValue();
		DomLocation node1 = set1.getFirst();
		DomLocation node2;
		while (node1 != null) {
			node2 = set2.getFirst();
			while (node2 != null) {
				// Existential over all pairs; an empty set on either side gives false.
				if (getNumberValue(node1.getStringValue()) >= getNumberValue(node2.getStringValue()) ) {
					return true;
				}
				node2 = set2.getNext();
			}
			node1 = set1.getNext();
		}
		return false;
	}
	public boolean isGreaterThanOrEqual(XPathNodeSetResult left, XPathNumberResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			// Any node at or above d makes the result true.
			if (getNumberValue(node.getStringValue()) >= d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	public boolean isGreaterThanOrEqual(XPathNodeSetResult left, XPathStringResult right) {
		NodeSet set = left.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = right.getNumberValue();
		while (node != null) {
			if (getNumberValue(node.getStringValue()) >= d) {
				return true;
			}
			node = set.getNext();
		}
		return false;
	}
	// numbers
	public boolean isGreaterThanOrEqual(XPathNumberResult left, XPathBooleanResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isGreaterThanOrEqual(XPathNumberResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			// d stays on the left, so at least one node must be at or below d.
			if (d >= getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isGreaterThanOrEqual(XPathNumberResult left, XPathNumberResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThanOrEqual(XPathNumberResult left, XPathStringResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	// strings
	public boolean isGreaterThanOrEqual(XPathStringResult left, XPathBooleanResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}		
	}
	public boolean isGreaterThanOrEqual(XPathStringResult left, XPathNodeSetResult right) {
		NodeSet set = right.getNodeSetValue();
		DomLocation node = set.getFirst();
		double d = left.getNumberValue();
		while (node != null) {
			if (d >= getNumberValue(node.getStringValue())) {
				return true;
			}
			node = set.getNext();
		}
		return false;		
	}
	public boolean isGreaterThanOrEqual(XPathStringResult left, XPathNumberResult right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isGreaterThanOrEqual(XPathStringResult left, XPathStringResult right) {
		// Numeric even for two strings; if either fails to parse the result is false.
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// **************************************************************************
	// Conversion utility methods
	// **************************************************************************
	public boolean getBooleanValue( NodeSet n ) {
		// Delegates to the node set's own boolean conversion.
		return n.getBooleanValue();
	}
	public boolean getBooleanValue( double d ) {
		// The NaN check must come first: in Java NaN != 0 is true, so without it NaN would convert
		// to true.
		if (Double.isNaN(d) ) {
		    return false;
		}
		return (d != 0);
	}
	
	public boolean getBooleanValue( String s ) {
		// Only emptiness counts, so a string holding one space is true; a null string raises
		// NullPointerException.
		return (s.length() != 0);
	}

	/**
	 * Source of the 1 and 0 that the node-set-versus-boolean ordering overloads compare against.
	 */
	public double getNumberValue( boolean b ) {
		if ( b ) {
		    return 1;
		}
		return 0;
	}
	
	public double getNumberValue( NodeSet n ) {
		// Parses the set's string value; text that is not a number becomes NaN so comparisons with
		// it are false instead of throwing.
		String s= n.getStringValue();
		try {
        	Double d= Double.valueOf(s);
        	return d.doubleValue(); // normal number
		} catch ( NumberFormatException e ) {
		    return Double.NaN; // not-a-number
		}
	}
	public double getNumberValue( String s ) {
		try {
        	// Double.valueOf ignores leading and trailing whitespace and accepts exponents, so "
        	// 12 " gives 12 and "1e2" gives 100; "abc" becomes NaN. A null string raises
        	// NullPointerException, which is not caught.
        	Double d= Double.valueOf(s);
        	return d.doubleValue(); // normal number
		} catch ( NumberFormatException e ) {
		    return Double.NaN; // not-a-number
		}
	}

	public double getNumberValue( DomLocation aNode ){ 
		try {
		    // Same parsing as getNumberValue(String), applied to the node's string value.
		    Double d= Double.valueOf(aNode.getStringValue());
        	return d.doubleValue(); // normal number
		} catch ( NumberFormatException e ) {
		    return Double.NaN; // not-a-number		
		} 
	}

	public String getStringValue( boolean b ) {
		if (b) {
		    return "true";
		}
		else {
		    return "false";
		}
	}
	public String getStringValue( NodeSet n ) {
		return n.getStringValue();
	}
	public String getStringValue( double d ) {
		// The infinities and NaN are handled before the last branch because BigDecimal cannot
		// parse "Infinity" or "NaN" and would throw.
		if (d == Double.POSITIVE_INFINITY) {
		    return "Infinity";
		}
		else if (d == Double.NEGATIVE_INFINITY) {
		    return "-Infinity";
		}
		else if (Double.isNaN(d) ) {
		    return "NaN";
		}
		else if (d == (int) d) {
		    return Integer.toString( (int) d);
		}
		else {
		    // Goes through BigDecimal so no exponent appears: 1e10 prints "10000000000", 1e-7
		    // prints "0.0000001", and 2.5 stays "2.5" after trailing zeros are stripped.
		    return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
		}
	}
	
	// returns a new string without leading whitespace, with each run of
	// whitespace collapsed to its first character and a trailing
	// whitespace character removed.
	public String normalize( String aString ) {
	    int len= aString.length();
	    char[] resultArray= new char[len];		
	    int resultCounter= 0;
	    // Starting cOld as whitespace makes any leading whitespace look like the tail of a run, so
	    // it is dropped.
	    char cOld= ' ';
	    		
		for (int i= 0; i < len; i++ ) {
		    char c = aString.charAt(i);
		    // Only the first character of a run is kept, and it is kept as is, so a run starting
		    // with a tab leaves a tab, not a space. "  a  b " becomes "a b " here.
		    if (Character.isWhitespace(c) && Character.isWhitespace(cOld)) {
		        // do nothing
		    }
		    else {
			    // resultCounter can never pass len, because at most one character is written per
			    // input character.
			    resultArray[resultCounter] = c;
			    resultCounter++;
		    }
		    cOld= c;
		}

		// discard last whitespace
		if ( resultCounter > 0) {
			// Runs are already collapsed, so at most one trailing whitespace character can remain
			// and dropping it is enough; "a b " ends as "a b".
			if ( Character.isWhitespace( resultArray[ resultCounter-1 ] ) ) {
		    	return new String(resultArray, 0, resultCounter-1);
		    }
		    return new String(resultArray, 0, resultCounter);
		}
		// An empty input, or one made only of whitespace, leaves no characters and returns the
		// empty string.
		return "";
	}	
}
