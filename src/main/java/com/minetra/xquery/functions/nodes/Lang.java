/*
 * Tests whether the language in effect for a node, taken from the nearest xml:lang attribute on it
 * or an ancestor element, matches a requested language. call walks upward from the node argument,
 * and the first element carrying xml:lang decides.
 */
package com.minetra.xquery.functions.nodes;

import com.minetra.dom.DomAttr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A function that determines whether the language of a node matches a given lang. */
public class Lang extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.NODE_ONE
    };

    /** {@inheritDoc} */
    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    /** {@inheritDoc} */
    public XQueryValueIf call(ExprInfo caller, XQueryContext context, XQueryValueIf[] args) {
        // An absent language argument becomes the empty string, which matches only an xml:lang
        // value that is empty or begins with a hyphen.
        String lang = args[0] != null ? args[0].asString() : "";

        // Go up the tree until either we find a node containing xml:lang attribute or we reach the top of
        // the tree.
        for (Node node = args[1].asNode(); node != null && node.getNodeType() != Node.DOCUMENT_NODE;
             node = node instanceof DomAttr ? ((DomAttr)node).getXQueryParentNode() : node.getParentNode()) {

            // Attributes climb through getXQueryParentNode because the DOM parent of an Attr is
            // null; only elements are inspected.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Attr attr = ((Element)node).getAttributeNode("xml:lang");
                if (attr != null) {
                    String attrValue = attr.getValue();
                    if (attrValue.equalsIgnoreCase(lang)) {
                        return XQueryBooleanValue.getBooleanValue(true);
                    }

                    // Example: xml:lang "en-US" with lang "en" fails the whole-value test, then
                    // its prefix "en" matches; lang "US" matches neither.
                    int hyphen = attrValue.indexOf('-');
                    if (hyphen != -1) {
                        attrValue = attrValue.substring(0, hyphen);
                        if (attrValue.equalsIgnoreCase(lang)) {
                            return XQueryBooleanValue.getBooleanValue(true);
                        }
                    }

                    // The nearest xml:lang decides even on a mismatch, so no outer ancestor is
                    // consulted.
                    return XQueryBooleanValue.getBooleanValue(false);
                }
            }
        }

        // Reached when no element up to the document node or a parentless node has xml:lang.
        return XQueryBooleanValue.getBooleanValue(false);
    }

    /** {@inheritDoc} */
    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    /** {@inheritDoc} */
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    /** {@inheritDoc} */
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
