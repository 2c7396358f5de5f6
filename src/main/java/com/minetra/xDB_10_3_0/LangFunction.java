/*
 * Tests whether the language in effect for a node matches a given language. The walk starts at the
 * node and goes up its ancestors until the document node, and the first xml:lang attribute found
 * decides the result. Case is ignored, and a match is either the whole value or the part before
 * its first hyphen.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LangFunction extends EagerBuiltinFunction {

    private static final SequenceType[] argumentTypes = {
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.NODE
    };

    @Override
    public boolean isValidArity(int arity) {
        return arity == 2;
    }

    @Override
    public Item evaluate(ExprInfo exprInfo, XQueryContext ctx, Item[] args) {

        // An empty language argument is compared as "", which matches only an xml:lang that is
        // empty or starts with "-".
        String lang = args[0] != null ? args[0].asString() : "";
        Node node = args[1].asNode();
        // DOM type 9 is the document node, where the search ends with false.
        while (node != null && node.getNodeType() != 9) {
            // Only element nodes (DOM type 1) are checked for the attribute.
            if (node.getNodeType() == 1) {
                Attr attr = ((Element) node).getAttributeNode("xml:lang");
                if (attr != null) {
                    String s = attr.getValue();
                    // With xml:lang="en-US", the language "en-us" matches the whole value, and
                    // "en" matches the prefix found below; "US" matches neither.
                    if (s.equalsIgnoreCase(lang)) {
                        return BooleanValue.fromBoolean(true);
                    }
                    int i = s.indexOf('-');
                    if (i != -1) {
                        s = s.substring(0, i);
                        if (s.equalsIgnoreCase(lang)) {
                            return BooleanValue.fromBoolean(true);
                        }

                    }
                    // The nearest xml:lang decides even when it does not match, so an ancestor's
                    // value is never consulted.
                    break;
                }
            }
            //Proceed to the parent
            if (node instanceof com.minetra.dom.DomAttr) {
                // A DOM attribute's getParentNode returns null, so an attribute passed as the node
                // continues at its owner element instead.
                node = ((com.minetra.dom.DomAttr) node).getOwnerNode();
            } else
                node = node.getParentNode();
        }
        return BooleanValue.fromBoolean(false);

    }

    @Override
    public boolean isDeferrable() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    @Override
    public SequenceType[] getArgumentTypes(int arity) {
        return LangFunction.argumentTypes;
    }
}
