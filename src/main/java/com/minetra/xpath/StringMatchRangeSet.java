/*
 * Searches the string value of each location selected by one expression for every occurrence of a
 * target string and yields one DomRange per occurrence. An optional start argument moves the range
 * start to match position plus start minus one. An optional end argument gives the range length in
 * characters, with the target length as default and 0 giving a collapsed range. restart evaluates
 * all arguments and finds the first match, and nextNode resumes from the saved location, string
 * and search offset, so restart must come first. firstNode and getSize do their own evaluations
 * and leave that state alone.
 */
package com.minetra.xpath;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomText;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Set of ranges that resulted from a search for a certain string
 *
 */

public class StringMatchRangeSet extends NodeSet {

    /**
     * String value of currentNode3, searched by nextNode.
     */
    private transient String currentString;
    /**
     * Location whose string value is being searched; null once the input set is used up.
     */
    private transient DomLocation currentNode3;
    private transient NodeSet nodeSet;
    /**
     * Offset where the next indexOf begins, one past the last match position.
     */
    private transient int searchOffset;
    private XPathExpressionBase nodeSetArg;
    private XPathExpressionBase stringArg;
    private XPathExpressionBase startArg;
    private XPathExpressionBase endArg;
    /**
     * 1-based start taken from startArg, never below 1.
     */
    private transient int startPosition;
    /**
     * Range length from endArg; -1 until it is replaced by the target length on first use.
     */
    private transient int endPosition;
    private transient String targetString;

    public StringMatchRangeSet(XPathExpressionBase aNodeSetArg, XPathExpressionBase aStringArg, XPathExpressionBase aStartArg, XPathExpressionBase aEndArg) {
        super();
        nodeSetArg = aNodeSetArg;
        stringArg = aStringArg;
        startArg = aStartArg;
        endArg = aEndArg;
        // Ranges come grouped by input location, not in document order.
        ordered = false;
    }

    @Override
    public DomLocation firstNode() {
        DomLocation oldRange = null;
        nodeSetArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject locationSetArgResult = nodeSetArg.evaluate();
        NodeSet locationSet = locationSetArgResult.toNodeSet();
        locationSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        stringArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject stringArgResult = stringArg.evaluate();
        String targetValue = stringArgResult.getStringValue();
        // Defaults: start 1 keeps the range at the match position, and end -1 stands for the
        // target length.
        int start = 1;
        int end = -1;
        if (startArg != null) {
            startArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject startArgResult = startArg.evaluate();
            // The cast truncates toward zero, so 2.7 gives 2 and NaN gives 0, which the next check
            // lifts to 1.
            start = (int) startArgResult.getNumberValue();
            if (start <= 0)
                start = 1;
        }
        if (endArg != null) {
            endArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject endArgResult = endArg.evaluate();
            end = (int) endArgResult.getNumberValue();
        }
        DomLocation location = locationSet.restart();
        while (location != null) {
            String stringValue = location.getStringValue();
            int fromIndex = 0;
            // Overlapping matches are all found because the next search starts one past the
            // previous match: target "aa" in "aaa" matches at 0 and 1; an empty string value gives
            // no match.
            while (fromIndex < stringValue.length()) {
                int position = stringValue.indexOf(targetValue, fromIndex);
                if (position == -1)
                    break;
                // Example: "xabcd" with target "bc" matches at 2, and start 2 gives startIndex 2 +
                // 2 - 1 = 3, the offset of "c".
                int startIndex = position + start - 1;
                DomPoint startPoint = locatePoint(location, startIndex, true);
                DomPoint endPoint;
                if (end == 0)
                    endPoint = new DomPoint(startPoint.getContNode(), startPoint.getIndex());
                else {
                    // end is replaced in place, so later matches and locations reuse the target
                    // length.
                    if (end == -1)
                        end = targetValue.length();
                    // With the default end, "bc" at startIndex 2 gives endIndex 4, covering the
                    // characters at 2 and 3.
                    int endIndex = startIndex + end;
                    endPoint = locatePoint(location, endIndex, false);
                }
                DomLocation newRange = new DomRange(startPoint, endPoint);
                // newRange is kept when compareOrder of it against the current best returns -1; if
                // no location holds a match, null is returned.
                if (DomNodeComparator.compareOrder(newRange, oldRange) == -1)
                    oldRange = newRange;
                fromIndex = position + 1;
            }
            location = locationSet.nextNode();
        }
        return oldRange;
    }

    @Override
    public DomLocation restart() {
        // index counts the ranges handed out.
        index = 0;
        nodeSetArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject locationSetArgResult = nodeSetArg.evaluate();
        nodeSet = locationSetArgResult.toNodeSet();
        nodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        stringArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject stringArgResult = stringArg.evaluate();
        targetString = stringArgResult.getStringValue();
        startPosition = 1;
        endPosition = -1;
        if (startArg != null) {
            startArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject startArgResult = startArg.evaluate();
            startPosition = (int) startArgResult.getNumberValue();
            if (startPosition <= 0)
                startPosition = 1;
        }
        if (endArg != null) {
            endArg.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject endArgResult = endArg.evaluate();
            endPosition = (int) endArgResult.getNumberValue();
        }
        // Locations without a match are skipped until one yields a range or the input set ends, in
        // which case null is returned.
        currentNode3 = nodeSet.restart();
        while (currentNode3 != null) {
            currentString = currentNode3.getStringValue();
            searchOffset = 0;
            // An empty string value produces no range.
            if (searchOffset < currentString.length()) {
                int position = currentString.indexOf(targetString, searchOffset);
                if (position != -1) {
                    int startIndex = position + startPosition - 1;
                    DomPoint startPoint = locatePoint(currentNode3, startIndex, true);
                    DomPoint endPoint;
                    if (endPosition == 0)
                        endPoint = new DomPoint(startPoint.getContNode(), startPoint.getIndex());
                    else {
                        if (endPosition == -1)
                            endPosition = targetString.length();
                        int endIndex = startIndex + endPosition;
                        endPoint = locatePoint(currentNode3, endIndex, false);
                    }
                    // Saved so that nextNode continues searching the same string one character
                    // later.
                    searchOffset = position + 1;
                    currentNode = new DomRange(startPoint, endPoint);
                    index++;
                    return currentNode;
                }
            }
            currentNode3 = nodeSet.nextNode();
        }
        return null;
    }

    @Override
    public DomLocation nextNode() {
        // The rest of the current string is searched first, then each following location is loaded
        // with offset 0; null comes back once the input set is exhausted.
        while (currentNode3 != null) {
            if (searchOffset < currentString.length()) {
                int position = currentString.indexOf(targetString, searchOffset);
                if (position != -1) {
                    int startIndex = position + startPosition - 1;
                    DomPoint startPoint = locatePoint(currentNode3, startIndex, true);
                    DomPoint endPoint;
                    if (endPosition == 0)
                        endPoint = new DomPoint(startPoint.getContNode(), startPoint.getIndex());
                    else {
                        if (endPosition == -1)
                            endPosition = targetString.length();
                        int endIndex = startIndex + endPosition;
                        endPoint = locatePoint(currentNode3, endIndex, false);
                    }
                    searchOffset = position + 1;
                    currentNode = new DomRange(startPoint, endPoint);
                    index++;
                    return currentNode;
                }
            }
            currentNode3 = nodeSet.nextNode();
            if (currentNode3 != null) {
                currentString = currentNode3.getStringValue();
                searchOffset = 0;
            }
        }
        return null;
    }

    @Override
    public int getSize() {
        if (size != -1)
            return size;

        // Counting runs on a fresh copy inside a CachedNodeSet, so this set's saved search state
        // is not moved; the result is cached in size.
        StringMatchRangeSet mCopy = (StringMatchRangeSet) copy();
        mCopy.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        CachedNodeSet orderedUniqueNodeSet = new CachedNodeSet(mCopy);
        orderedUniqueNodeSet.setContext(queryContext, contextNode, contextPosition, contextNodeSet, rootNode);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }

    @Override
    public NodeSet copy() {
        // The copy shares the four argument expressions and starts with no context or search
        // state.
        return new StringMatchRangeSet(nodeSetArg, stringArg, startArg, endArg);
    }

    // Finds the point at the given character offset within a location.
    private DomPoint locatePoint(DomLocation location, int index, boolean start) {
        // Returns null when the offset lies past the text the location holds, or when the location
        // has type 301 or an unlisted type.
        switch (location.getNodeType()) {
            // container locations: search the offset in their text children
            case Node.ELEMENT_NODE :
            case Node.DOCUMENT_NODE :
            case MinetraNodeIf.LIBRARY_NODE : {
                // offset is the number of text characters in the text nodes passed so far.
                int offset = 0;
                DomNode cNode = (DomNode) location.getFirstChild();
                // Walks nodes in document order from the first child until it reaches the node
                // that location.getNextNodeInDocOrder() returns; only text nodes add characters.
                while (cNode != null && !cNode.equals(location.getNextNodeInDocOrder())) {
                    if (cNode.getNodeType() == Node.TEXT_NODE) {
                        DomText t = (DomText) cNode;
                        String s = t.getData();
                        // Strict less-than for a start point: an index at the end of one text
                        // moves on to the next text. An end point may lie at the end of a text.
                        if (index < offset + s.length() || (!start && index == offset + s.length())) {
                            // Example with texts "ab" then "cd": index 2 as a start gives offset 0
                            // of "cd", but as an end gives offset 2 of "ab".
                            return new DomPoint(t, index - offset);
                        } else {
                            offset += s.length();
                        }
                    }
                    cNode = cNode.getNextNodeInDocOrder();
                }
                return null;
            }
            case Node.ATTRIBUTE_NODE :
            case Node.TEXT_NODE :
            case Node.PROCESSING_INSTRUCTION_NODE :
            case Node.COMMENT_NODE :
            case MinetraNodeIf.NAMESPACE_NODE :
                // These locations hold their characters directly, so index becomes the offset
                // within the node itself.
                return new DomPoint((DomNode) location, index);
            case 301 :
                return null;
            // range
            case 302 :
                // Start points and end points are resolved by different DomRange lookups.
                if (start)
                    return ((DomRange) location).findStartPoint(index);
                else
                    return ((DomRange) location).findEndPoint(index);
            default :
                return null;
        }
    }

}
