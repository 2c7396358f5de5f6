/*
 * Finds each occurrence of a search string in the string value of each location from a
 * location-set expression and yields one DomRange per occurrence, shifted by an optional start and
 * sized by an optional end argument. getFirst evaluates all four arguments once and keeps them,
 * along with the scan position, in the transient fields; getNext resumes from that state, so
 * getFirst must run first. findPoint turns a character offset within a location into a DomPoint,
 * walking text nodes for container nodes. getMin rescans everything on its own, and getSize counts
 * through an OrderedUniqueNodeSet over a fresh copy.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;
import com.minetra.dom.DomText;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

public class StringRange extends NodeSet {
    private XPathEvaluator locationSetArg;
    private XPathEvaluator stringArg;
    private XPathEvaluator startArg;
    private XPathEvaluator endArg;
    /**
     * Scan state shared by getFirst and getNext: the location being searched, its string value,
     * the index to search from next, and the evaluated target, start and end values.
     */
    private transient int currentFromIndex;
    private transient DomLocation currentDomLocation;
    private transient NodeSet currentLocationSet;
    private transient String currentStringValue;
    private transient String currentTargetValue;
    private transient int currentStart;
    private transient int currentEnd;

    /**
     * constructor for StringRange.
     * @param aLocationSetArg XPath NodeSetExpression
     * @param aStringArg XPath StringExpression
     * @param aStartArg XPath NumberExpression
     * @param aEndArg XPath Numberexpression
     */
    public StringRange(XPathEvaluator aLocationSetArg, XPathEvaluator aStringArg,
                       XPathEvaluator aStartArg, XPathEvaluator aEndArg) {
        locationSetArg = aLocationSetArg;
        stringArg = aStringArg;
        startArg = aStartArg;
        endArg = aEndArg;
        // Marked unordered; UnknownPredicateNodeSet wraps any set reporting this in an
        // OrderedUniqueNodeSet before filtering it.
        ordered = false;
    }

    /**
     * Evaluates the arguments afresh and scans every match of every location without touching the
     * iteration fields, keeping the range that compareOrder ranks first; returns null when nothing
     * matches.
     */
    public DomLocation getMin() {
        DomLocation minNodePointer = null;
        locationSetArg.setContextNode(context, contextNode, contextPosition,
                                      contextNodeSet, absoluteRoot);
        XPathResult locationSetArgResult = locationSetArg.go();
        NodeSet locationSet = locationSetArgResult.getNodeSetValue();
        locationSet.setContextNode(context, contextNode, contextPosition,
                                   contextNodeSet, absoluteRoot);
        stringArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                 absoluteRoot);
        XPathResult stringArgResult = stringArg.go();
        String targetValue = stringArgResult.getStringValue();
        // Defaults: start 1 begins the range at the match itself, and end -1 stands for the length
        // of the search string.
        int start = 1;
        int end = -1;
        if (startArg != null) { //there is a start argument
            startArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                   absoluteRoot);
            XPathResult startArgResult = startArg.go();
            start = (int) startArgResult.getNumberValue();
            // A start of zero or below is raised to 1, and so is a value like 0.5 that the int
            // cast truncates to 0.
            if (start <= 0) {
                start = 1;
            }
        }
        if (endArg != null) { //there is an end argument
            endArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                   absoluteRoot);
            XPathResult endArgResult = endArg.go();
            end = (int) endArgResult.getNumberValue();
        }
        DomLocation locationElement = locationSet.getFirst();
        while (locationElement != null) {
            String stringValue = locationElement.getStringValue();
            for (int fromIndex = 0; fromIndex < stringValue.length(); ) {
                // Because the search restarts at position + 1, overlapping matches are found: "aa"
                // in "aaa" yields positions 0 and 1. An empty search string matches at every
                // index.
                int position = stringValue.indexOf(targetValue, fromIndex);
                if (position == -1) {
                    break;
                }
                // Example: target "ab" in "xxab" with start 2 gives position 2 and startIndex 3,
                // one character into the match.
                int startIndex = position + start - 1;
                DomPoint startPoint = findPoint(locationElement, startIndex, true);
                DomPoint endPoint = null;
                // An end of 0 gives a collapsed range whose end point sits where the start point
                // is.
                if (end == 0) { //when end is 0 then start and end are the same
                    endPoint = new DomPoint(startPoint.getContNode(), startPoint.getIndex());
                } else {
                    // end -1 is replaced by the target length at the first match and keeps that
                    // value for later matches; with target "ab" and start 1 in "xxab" the range
                    // runs from index 2 to 4.
                    if (end == -1) {
                        end = targetValue.length();
                    }
                    // end is a length counted from startIndex, not an absolute position.
                    int endIndex = startIndex + end;
                    endPoint = findPoint(locationElement, endIndex, false);
                }
                DomLocation newNodePointer = new DomRange(startPoint, endPoint);
                // The current minimum is null until the first match is compared; the new range
                // replaces it when compareOrder returns -1.
                if (DomNodeComparator.compareOrder(newNodePointer, minNodePointer) == -1) {
                    minNodePointer = newNodePointer;
                }
                fromIndex = position + 1;
            }
            locationElement = locationSet.getNext();
        }
        return minNodePointer;
    }

    /**
     * Evaluates the arguments into the current fields, then returns the range for the first match
     * in the first location that has one, leaving currentFromIndex one past that match for
     * getNext; returns null when no location contains the search string.
     */
    public DomLocation getFirst() {
        locationSetArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                      absoluteRoot);
        XPathResult locationSetArgResult = locationSetArg.go();
        currentLocationSet = locationSetArgResult.getNodeSetValue();
        currentLocationSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                   absoluteRoot);
        stringArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                 absoluteRoot);
        XPathResult stringArgResult = stringArg.go();
        currentTargetValue = stringArgResult.getStringValue();
        currentStart = 1;
        currentEnd = -1;
        if (startArg != null) { //there is a start argument
            startArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                   absoluteRoot);
            XPathResult startArgResult = startArg.go();
            currentStart = (int) startArgResult.getNumberValue();
            if (currentStart <= 0) {
                currentStart = 1;
            }
        }
        if (endArg != null) { //there is an end argument
            endArg.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                   absoluteRoot);
            XPathResult endArgResult = endArg.go();
            currentEnd = (int) endArgResult.getNumberValue();
        }
        currentDomLocation = currentLocationSet.getFirst();
        while (currentDomLocation != null) {
            currentStringValue = currentDomLocation.getStringValue();
            currentFromIndex = 0;
            // An empty string value cannot hold a match, so the loop moves on to the next
            // location.
            if (currentFromIndex < currentStringValue.length()) {
                int position = currentStringValue.indexOf(currentTargetValue, currentFromIndex);
                if (position != -1) {
                    int startIndex = position + currentStart - 1;
                    DomPoint startPoint = findPoint(currentDomLocation, startIndex, true);
                    DomPoint endPoint = null;
                    if (currentEnd == 0) { //when end is 0 then start and end are the same
                        endPoint = new DomPoint(startPoint.getContNode(), startPoint.getIndex());
                    } else {
                        if (currentEnd == -1) {
                            currentEnd = currentTargetValue.length();
                        }
                        int endIndex = startIndex + currentEnd;
                        endPoint = findPoint(currentDomLocation, endIndex, false);
                    }
                    // Resume one past the match start so getNext also finds overlapping
                    // occurrences.
                    currentFromIndex = position + 1;
                    currentNode = new DomRange(startPoint, endPoint);
                    // currentIndex counts the ranges returned so far in this pass.
                    currentIndex++;
                    return(currentNode);
                }
            }
            currentDomLocation = currentLocationSet.getNext();
        }
        return null;
    }

    /**
     * Continues the scan begun by getFirst: it looks for the next match in the current string, and
     * when none is left it moves to the next location and restarts at index 0. Before any getFirst
     * call currentDomLocation is null, so this returns null.
     */
    public DomLocation getNext() {
        while (currentDomLocation != null) {
            if (currentFromIndex < currentStringValue.length()) {
                int position = currentStringValue.indexOf(currentTargetValue, currentFromIndex);
                if (position != -1) {
                    int startIndex = position + currentStart - 1;
                    DomPoint startPoint = findPoint(currentDomLocation, startIndex, true);
                    DomPoint endPoint = null;
                    if (currentEnd == 0) { //when end is 0 then start and end are the same
                        endPoint = new DomPoint(startPoint.getContNode(), startPoint.getIndex());
                    } else {
                        if (currentEnd == -1) {
                            currentEnd = currentTargetValue.length();
                        }
                        int endIndex = startIndex + currentEnd;
                        endPoint = findPoint(currentDomLocation, endIndex, false);
                    }
                    currentFromIndex = position + 1;
                    currentNode = new DomRange(startPoint, endPoint);
                    currentIndex++;
                    return(currentNode);
                }
            }
            currentDomLocation = currentLocationSet.getNext();
            // A new string value is loaded only when another location exists; otherwise the loop
            // condition ends the scan.
            if (currentDomLocation != null) {
                currentStringValue = currentDomLocation.getStringValue();
                currentFromIndex = 0;
            }
        }
        return null;

    }

    /**
     * The count is cached in size and computed on a copy, so the scan state of this instance is
     * not disturbed.
     */
    public int getSize() {
        if (size != -1) {
            return size;
        }
        StringRange mCopy = (StringRange) copy();
        mCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                             absoluteRoot);
        OrderedUniqueNodeSet orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);
        orderedUniqueNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                            absoluteRoot);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }

    /**
     * The copy shares the same argument evaluators but starts with empty scan state.
     */
    public NodeSet copy() {
        return new StringRange(locationSetArg, stringArg, startArg, endArg);
    }

    /**
     * private method findPoint.
     * returns the point in the DomLocation by finding the index'th character.
     * For container locations the index'th character is searched in the text
     * nodes that follow the location in document order.
     * @param location the DomLocation to find the point in
     */
    private DomPoint findPoint(DomLocation location, int index, boolean start) {
        // The start flag decides how a boundary offset resolves: a start point at offset n lands
        // at index 0 of the following text node, while an end point lands at the end of the
        // preceding one.
        switch (location.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
            case MinetraNodeIf.LIBRARY_NODE: {
                //find index'th character
                int i = 0;
                // An element with no children yields null at once.
                DomNode cNode = (DomNode) location.getFirstChild();
                // Walks the descendants in document order up to the node that follows the
                // location, adding up only text node lengths, so i is the offset of the current
                // text node's first character.
                while (cNode != null &&
                       !cNode.equals(location.getNextNodeInDocOrder())) {
                    if (cNode.getNodeType() == Node.TEXT_NODE) {
                        DomText t = (DomText) cNode;
                        String s = t.getData();
                        // Example: texts "ab" then "cd" with index 2: as a start point the first
                        // test fails (2 < 2 is false) and the result is (cd, 0); as an end point
                        // the equality gives (ab, 2).
                        if (index < i + s.length() || (!start && index == i + s.length())) {
                            return new DomPoint(t, index - i);
                        }
                        i += s.length();
                    }
                    cNode = cNode.getNextNodeInDocOrder();
                }
                //not found and therefor out of range, return null
                return null;
            }
            // For these node types the index is used directly as an offset into the node itself,
            // with no range check.
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
            case MinetraNodeIf.NAMESPACE_NODE: {
                //the point lies directly in this node
                return new DomPoint((DomNode) location, index);
            }
            // Type 301 has no point to return.
            case 301:
                return null;
            // A location of type 302 is cast to DomRange and resolves the offset itself.
            case 302: {
                //a range, let the range find the point itself
                if (start) {
                    return ((DomRange) location).findStartPoint(index);
                } else {
                    return ((DomRange) location).findEndPoint(index);
                }
            }
            // Any other node type gives null.
            default:
                return null;
        }
    }
}
