/*
 * Tests whether the language in effect for a node matches a requested language, using the nearest
 * xml:lang attribute on the node or its ancestors.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomAttr;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LangMatchFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
        SequenceType.NODE_ONE};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        Attr attr;
        // shortCircuitsOnEmpty returns false, so an empty first argument arrives here as null and
        // is compared as the empty string.
        String lang = args[0] != null ? args[0].asString() : "";
        Node node = args[1].getDomNode();

        // Walks upward until it reaches a document node or the top of the tree; the first element
        // with xml:lang decides the answer, even when that attribute does not match.
        while (node != null && node.getNodeType() != Node.DOCUMENT_NODE) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                attr = ((Element) node).getAttributeNode("xml:lang");

                if (attr != null) {
                    String attrValue = attr.getValue();

                    if (attrValue.equalsIgnoreCase(lang)) {
                        return BooleanValue.valueOf(true);
                    }

                    // Compares the part before the first hyphen, ignoring case: xml:lang "en-US"
                    // matches "en" and "EN", but xml:lang "en" does not match "en-US".
                    int hyphen = attrValue.indexOf('-');

                    if (hyphen != -1) {
                        attrValue = attrValue.substring(0, hyphen);

                        if (attrValue.equalsIgnoreCase(lang)) {
                            return BooleanValue.valueOf(true);
                        }
                    }

                    return BooleanValue.valueOf(false);
                }
            }

            // An attribute is left through its owner element, since the DOM gives attributes no
            // parent node.
            if (node instanceof DomAttr) {
                node = ((DomAttr) node).getOwnerElement();
            } else {
                node = node.getParentNode();
            }
        }

        return BooleanValue.valueOf(false);
    }

    @Override
    public boolean shortCircuitsOnEmpty() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN);
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
