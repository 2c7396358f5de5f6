/*
 * Returns the namespace prefixes in scope for an element node. The iterator's constructor walks
 * from the element up through each ancestor element. It collects the prefixes of declared
 * namespace nodes, and of each element's own name, into an insertion-ordered set that starts with
 * xml. nextItem then streams them as strings, mapping xmlns to the empty string for the default
 * namespace.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamespace;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class InScopePrefixesFunction extends AbstractSimpleFunction {

    private final static SequenceType[] argTypes = new SequenceType[]{
            SequenceType.nodeType((short) 1, (short) 0)
    };

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 1);
    }

    private final static class InScopePrefixesIterator extends ResultSequence {
        private final Iterator<String> prefixIterator;

        private InScopePrefixesIterator(ExprInfo ei, XQueryContext context, ResultSequence[] args) {
            super(ei, context);
            Item paramVal = args[0].getSingleItem();
            DomElement currElement = (DomElement) paramVal.getNode();
            Iterator<DomNamespace> iterator = currElement.getNamespaceNodesIterator();
            // The LinkedHashSet drops duplicates. A prefix redeclared on an ancestor therefore
            // appears once, at the position of the nearest element that contributed it.
            Set<String> prefixes = new LinkedHashSet<String>();
            prefixes.add("xml"); // the xml namespace is implicitly defined on each element.
            while (true) {
                while (iterator.hasNext()) {
                    String prefix = iterator.next().getNodeName();
                    prefixes.add(prefix);
                }
                // An element's own namespaced name also puts its prefix in scope, even without a
                // matching namespace node. An unprefixed name is recorded under the xmlns
                // placeholder.
                String namespace = currElement.getNamespaceURI();
                if (namespace != null) {
                    String prefix = currElement.getPrefix();
                    if (prefix == null) {
                        prefix = "xmlns";
                    }
                    if (!prefixes.contains(prefix)) {
                        prefixes.add(prefix);
                    }
                }
                // proceed to ancestor element
                Item val = currElement.getParentNodeItem();
                // The walk stops at the first parent that is missing or is not an element, such as
                // a document node.
                if (val == null || val.getNode().getNodeType() != Node.ELEMENT_NODE)
                    break;
                currElement = (DomElement) val;
                iterator = currElement.getNamespaceNodesIterator();
            }

            // All prefixes are gathered eagerly in the constructor, and the iterator only replays
            // the finished set.
            prefixIterator = prefixes.iterator();

        }

        /**
         * Returns null once the set is exhausted, which ends the sequence.
         */
        public Item nextItem() {
            if (prefixIterator.hasNext()) {
                String prefix = prefixIterator.next();
                // Any xmlns entry comes out as an empty string, whether it came from a namespace
                // node name or the placeholder. All other prefixes get type code 323.
                if (prefix.equals("xmlns"))
                    return new StringValue(""); // prefix for default namespace is the empty string
                else
                    return new StringValue(prefix, (short) 323);
            }
            else
                return null;
        }

        public int getFlags() {
            return 0;
        }

    }

    public ResultSequence evaluateSequence(ExprInfo ei, XQueryContext xctx, boolean ordered, ResultSequence[] args) {
        return new InScopePrefixesIterator(ei, xctx, args);
    }

    public SequenceType[] getArgumentTypes(int nargs) {
        return InScopePrefixesFunction.argTypes;
    }
}
