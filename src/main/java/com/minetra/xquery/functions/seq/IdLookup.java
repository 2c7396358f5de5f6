package com.minetra.xquery.functions.seq;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SortedResult;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.TreeWalker;

/**
 * fn:id. Each string in the first argument is split into ID tokens, and each token is looked up in
 * the target document. The optional second argument gives a node whose document is searched.
 */
public class IdLookup extends ArgumentCheckedFunction {

    private final static SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1),
        SequenceType.DOCUMENT_NODE_ONE
    };

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1 || n == 2;
    }


    static class IdIterator extends ResultSequence {
        private final ResultSequence input;
        private final PrintWriter debugWriter;
        private StringTokenizer idTokenizer;
        private final MinetraDocumentIf document;

        /**
         * Picks the document to search. With two arguments it is the node's document. A detached
         * document is accepted only when its root is a document node (DOM type 9). With one
         * argument the context node is required, otherwise XPDY0002. A document that stays null
         * raises FODC0001.
         */
        IdIterator(ExprInfo info, QueryContext2 qc, final ResultSequence[] args) {
            super(info, qc);
            // May be null; index lookups are only logged when this writer is set.
            this.debugWriter = info.getSettings().getWriter(qc, Settings.Type.INDEX_DEBUG);
            this.input = args[0];
            if (args.length == 2) {
                DomNode node = args[1].getSingleItem().getDomNode();
                DomDocument doc = node.getOwnerDomDocument();
                if (doc.getOwnerLibrary() == null) {
                    // Detached document: only accept the node if its root is a document node
                    DomNode parent;
                    while ((parent = node.getParentNode()) != null) {
                        node = parent;
                    }
                    document = (node.getNodeType() == Node.DOCUMENT_NODE) ? doc : null;
                } else {
                    document = doc;
                }
            } else {
                DomBasicLibraryChild contextNode = qc.getUserContext(false);
                if (contextNode == null) {
                    throw new MinetraXQueryErrorException(info, "XPDY0002", "fn:id(): context document undefined");
                }
                document = contextNode.getOwnerDomDocument();
            }
            if (document == null) {
                throw new MinetraXQueryErrorException(info, "FODC0001", "fn:id(): context document undefined");
            }
        }

        @Override
        public final XQueryValue nextItem() {
            // Input strings are split on whitespace. For example "a b" looks up "a" and then "b".
            // Tokens with no match are skipped, and an empty string yields no tokens. Matches
            // follow token order and may repeat, before the result is passed to SortedResult.
            for (; ; ) {
                // First see if there are more tokens left in current string
                if (idTokenizer != null && idTokenizer.hasMoreTokens()) {
                    String id = idTokenizer.nextToken();
                    XQueryValue result = (XQueryValue) findById(document, id);
                    if (result != null) {
                        return result;
                    }
                    continue;
                }

                // If we get here no more tokens would be left: read next item
                XQueryValue subresult = input.nextItem();
                if (subresult == null) {
                    return null;
                }
                idTokenizer = new StringTokenizer(subresult.asString());
            }
        }

        /**
         * Hook applied to elements found through ID-typed child elements; ParentAxis overrides it.
         */
        protected MinetraElementIf mapElement(MinetraElementIf elem) {
            return elem;
        }

        /**
         * Tries the document's index first, then walks every element. The walk costs time linear
         * in document size for each token not found in an index.
         */
        protected MinetraElementIf findById(MinetraDocumentIf doc, String value) {

            // If the doc has indices, try to find the id in them. We assume that
            // if an id attribute has changed after the creation of the index we may
            // find a non existing result in the index or we may find a new result.

            MinetraIndexListIf indexList = doc.getIndexList();
            if (indexList != null) {
                // Only the first index of type 3 is consulted
                for (Iterator it = indexList.iterator().iterator(); it.hasNext(); ) {
                    final MinetraIndexIf index = (MinetraIndexIf) it.next();

                    // A miss in this index breaks out of the loop, so later indexes are never
                    // tried and the tree walk runs instead.
                    if (index.getType() == MinetraIndexIf.ID_ATTRIBUTE_INDEX) {
                        if (debugWriter != null) {
                            debugWriter.println("Looking up \"" + value + "\" in index \"" + index.getName() + "\"");
                        }
                        com.minetra.dom.DomElement result = (com.minetra.dom.DomElement) index.getNodeByKey(value);
                        if (result != null) {
                            // return the element from the index
                            return result;
                        }
                        break;
                    }
                }
            }

            // No index or index lookup failed, might still be there, worth a try
            DocumentTraversal t = new com.minetra.xDB_10_5_11.TraversalFactory();

            // whatToShow 1 is DOM Traversal's SHOW_ELEMENT, so only elements are visited, in
            // document order. There is no filter and no entity expansion.
            TreeWalker treeWalker = t.createTreeWalker(doc, 1, null, false);

            // Iterate through all the elements in _document order_
            for (com.minetra.dom.DomElement element;
                 (element = (com.minetra.dom.DomElement) treeWalker.nextNode()) != null; ) {

                // Iterate through all the element's attributes and see
                // if any of them are ID or declared as an ID-attribute in
                // a DTD
                if (element.hasAttributes()) {
                    for (com.minetra.dom.DomAttr attribute = element.getFirstAttr();
                         attribute != null; attribute = attribute.getNextAttr()) {
                        // The attribute's value must equal the token exactly, with no whitespace
                        // trimming. The first match in document order wins.
                        if ((attribute.getAttributeType() == 1)
                            || (attribute.getSchemaTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "ID", 15))) {
                            if (attribute.getNodeValue().equals(value)) {
                                // return the element, not the attribute
                                return element;
                            }
                        }
                    }
                }

                // Iterate through all the element child elements and see
                // if any of them are of the ID type
                for (MinetraNodeIf child : element.getChildren()) {
                    // Node type 1 is ELEMENT_NODE; other children such as text are ignored.
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        com.minetra.dom.DomElement element2 = (com.minetra.dom.DomElement) child;

                        if (element2.getTypeCode() == MinetraXQueryValueIf.ID
                            || element2.getSchemaTypeInfo().isDerivedFrom("http://www.w3.org/2001/XMLSchema", "ID", 15)) {
                            // An ID-typed element matches when its whole string value equals the
                            // token.
                            if (value.equals(element2.asString())) {
                                // return the element
                                return mapElement(element2);
                            }
                        }
                    }
                }
            }
            // No match; the iterator moves on to the next token.
            return null;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }


    @Override
    public ResultSequence invoke(
        ExprInfo info, QueryContext2 qc, boolean evalLastToo, final ResultSequence[] args) {
        ResultSequence res = new IdIterator(info, qc, args);
        // The raw ID matches are wrapped in SortedResult before being returned, with evalLastToo
        // passed through.
        return SortedResult.create(info, qc, evalLastToo, res);
    }


    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }
}
