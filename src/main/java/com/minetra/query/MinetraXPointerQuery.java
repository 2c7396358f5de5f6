/*
 * Evaluates an XPointer expression against a DOM context node by parsing it into a list of pointer
 * parts and trying them in order. Namespace declaration parts add temporary prefix bindings to the
 * context, and later parts of the same expression can use them. The "xml" prefix is bound after
 * the bindings are cleared and is never redeclared. Shorthand names and child sequences are
 * wrapped in a fresh XPath query, and each query is executed; the first one with a non-empty
 * location set is returned. Any failure during evaluation, or an expression whose parts all find
 * nothing, ends in a sub-resource error.
 */
package com.minetra.query;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.BareName;
import com.minetra.xpath.ChildSequence;
import com.minetra.xpath.NameChildSequence;
import com.minetra.xpath.NamespaceDeclaration;
import com.minetra.xpath.parser.XPointerParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

public final class MinetraXPointerQuery {
    private MinetraXPointerQuery() {
    }

    public static MinetraQueryResultIf execute(String expression, Node contextNode, MinetraXPathContextInternalIf context) {
        Assert.paramNotNull(context, "context");
        // Parsing happens before the bindings are cleared and outside the try, so a parse failure
        // is not wrapped as a sub-resource error.
        ArrayList<?> parsedQuery = XPointerParser.evaluate(expression);
        context.clearTempNamespaceBindings();
        context.addTempNamespaceBinding("xml", "http://www.w3.org/XML/1998/namespace");
        // Kept across iterations: after a namespace declaration part, the query built for an
        // earlier part, if any, is executed again with the extended bindings.
        MinetraXPathQuery xpathQuery = null;

        try {
            Iterator<?> xptrParts = parsedQuery.iterator();

            while (xptrParts.hasNext()) {
                Object nextPart = xptrParts.next();
                if (nextPart instanceof MinetraXPathQuery) {
                    xpathQuery = (MinetraXPathQuery) nextPart;
                } else if (nextPart instanceof BareName) {
                    // An empty expression string is given because the parsed form is set directly
                    // on the next line.
                    xpathQuery = new MinetraXPathQuery("");
                    xpathQuery.setParsedQuery((BareName) nextPart);
                } else if (nextPart instanceof ChildSequence) {
                    xpathQuery = new MinetraXPathQuery("");
                    xpathQuery.setParsedQuery((ChildSequence) nextPart);
                } else if (nextPart instanceof NameChildSequence) {
                    xpathQuery = new MinetraXPathQuery("");
                    xpathQuery.setParsedQuery((NameChildSequence) nextPart);
                } else if (nextPart instanceof NamespaceDeclaration) {
                    NamespaceDeclaration nsDecl = (NamespaceDeclaration) nextPart;
                    if (!nsDecl.getPrefix().equals("xml")) {
                        context.addTempNamespaceBinding(nsDecl.getPrefix(), nsDecl.getNamespaceURI());
                    }
                }

                // the first pointer part that yields a non-empty location set wins
                if (xpathQuery != null) {
                    MinetraQueryResultIf queryResult = xpathQuery.execute(contextNode, context, true);
                    MinetraLocationIteratorIf locations = queryResult.getLocationSetValue();
                    if (locations.size() > 0) {
                        return queryResult;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from any part, including query evaluation, are rethrown as a sub-resource
            // error with the cause attached.
            throw new MinetraException(MinetraException.SUB_RESOURCE_ERROR, e);
        }

        // Reached when every part has been tried without a non-empty result, e.g. an expression
        // made only of namespace declarations.
        throw new MinetraException(MinetraException.SUB_RESOURCE_ERROR);
    }
}
