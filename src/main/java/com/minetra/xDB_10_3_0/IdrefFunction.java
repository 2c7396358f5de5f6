/*
 * Implements an idref search: it collects the string values of the first argument as target ids,
 * finds the document that contains the start node, and walks that document returning each element
 * or attribute whose reference-typed value names one of the targets. The constructor does all
 * setup eagerly, reading the whole id argument. Between calls nextValue keeps a TreeWalker
 * position plus an index into the current node's attributes. Each node is tested itself before its
 * attributes, so a matching element comes before its matching attributes.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.traversal.TreeWalker;

public class IdrefFunction extends AbstractSimpleFunction {
    private static final SequenceType argumentTypes[];

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1 || argc == 2;
    }
    private static class IdrefIterator extends ResultSequence {
        @Override
        public XQueryValue nextValue() {
            // Once the walker has run out, or the id argument was empty, each later call returns
            // null without touching the walker.
            if (empty)
                return null;
            do {
                // currentNode is cleared after it is returned, so the next call moves on to its
                // attributes instead of returning the node again.
                if (currentNode != null && matchesIdrefNode(currentNode)) {
                    DomNode tmp = currentNode;
                    currentNode = null;
                    return tmp;
                }
                // attributeIndex survives across calls, which lets a node with several matching
                // attributes return them one per call.
                while (attributes != null && attributeIndex < attributes.getLength())  {
                    DomAttr attr = (DomAttr)attributes.item(attributeIndex++);
                    if (matchesIdrefAttribute(attr))
                        return attr;
                }
                // Advance to the next node in document order and restart its attribute scan; after
                // the last node the iterator stays empty.
                currentNode = (DomNode)walker.nextNode();
                if (currentNode == null) {
                    empty = true;
                    return null;
                }
                attributes = currentNode.getAttributes();
                attributeIndex = 0;
            } while (true);
        }
        /**
         * Type code 325 compares the whole string value against the targets. Code 326, or any type
         * derived from xs:IDREF, splits the value on whitespace and matches if any token is a
         * target; for example, value "a b" with targets {b} matches.
         */
        private boolean matchesIdrefNode(DomNode aNode) {
            short type = aNode.getTypeCode();
            if (type == 325) {
                if (targetIds.contains(aNode.getStringValue()))
                    return true;
            } else if (type == 326 || aNode.getTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "IDREF", 12)) {
                StringTokenizer tok = new StringTokenizer(aNode.getStringValue());
                while (tok.hasMoreTokens()) 
                    if (targetIds.contains(tok.nextToken()))
                        return true;
            }
            return false;
        }
        /**
         * Same test for attributes, but the attribute type also counts: attribute type 2 selects
         * the whole-value match and 3 the token match, alongside the type codes.
         */
        private boolean matchesIdrefAttribute(DomAttr aNode) {
            short type = aNode.getTypeCode();
            short attype = aNode.getAttributeType();
            if (type == 325 || attype == 2) {
                if (targetIds.contains(aNode.getNodeValue()))
                    return true;
            } else if (type == 326 || attype == 3 || aNode.getTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "IDREF", 12)) {
                StringTokenizer tok = new StringTokenizer(aNode.getNodeValue());
                while (tok.hasMoreTokens()) 
                    if (targetIds.contains(tok.nextToken()))
                        return true;
            }
            return false;
        }
        IdrefIterator(ExprInfo info, XQueryContext context, ResultSequence args[]) {
            super(info, context);
            DomNode startNode;
            if (args.length == 2) {
                startNode = args[1].getSingleValue().asNode();
            } else {
                startNode = context.getUserContext(false);
                if (startNode == null)
                    throw new MinetraXQueryErrorException(info, "XPDY0002", "fn:idref(): context document undefined");
            }
            // In DOM an attribute has no parent node, so the climb starts from its owner element;
            // an attribute without an owner element cannot reach a document.
            if (startNode.getNodeType() == 2) {
                startNode = ((DomAttr)startNode).getOwnerElement();
                if (startNode == null)
                    throw new MinetraXQueryErrorException(info, "FODC0001", "fn:idref(): context node not in a document-rooted tree");
            }
            // Climb to the enclosing node of DOM type 9 (document); a tree whose root is anything
            // else raises FODC0001.
            while (startNode.getNodeType() != 9)  {
                startNode = startNode.getParentNode();
                if (startNode == null)
                    throw new MinetraXQueryErrorException(info, "FODC0001", "fn:idref(): context document undefined");
            }
            DomDocument document = (DomDocument)startNode;
            ResultSequence result = args[0];
            XQueryValue value = result.nextValue();
            // An empty id sequence makes the result empty without creating a walker.
            if (value == null) {
                empty = true;
                walker = null;
                targetIds = null;
            } else {
                // Targets go into a HashSet, so duplicate ids collapse and each membership test is
                // a hash lookup.
                targetIds = new HashSet<>();
                do {
                    targetIds.add(value.asString());
                    value = result.nextValue();
                } while (value != null);
                // The walker is rooted at the document with whatToShow 3 (SHOW_ELEMENT plus
                // SHOW_ATTRIBUTE) and no filter, and nextNode moves past the root, so the document
                // node itself is never tested. If currentNode is null here, the first nextValue
                // call asks the walker again and then latches empty.
                walker = document.createTreeWalker(document, 3, null, false);
                currentNode = (DomNode)walker.nextNode();
                attributes = currentNode != null ? currentNode.getAttributes() : null;
                attributeIndex = 0;
            }
        }
        private final TreeWalker walker;
        private boolean empty;
        private final HashSet<String> targetIds;
        private NamedNodeMap attributes;
        private int attributeIndex;
        private DomNode currentNode;
        
        @Override
        public int getEstimatedSize() {
            return 0;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }
    @Override
    public ResultSequence createIterator(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence args[]) {
        return new IdrefIterator(info, context, args);	
    }
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
    static {
        argumentTypes = (
		(new SequenceType[] {
                SequenceType.atomicType((short)318, (short)1), SequenceType.NODE_ONE
            })
		);
    }
}
