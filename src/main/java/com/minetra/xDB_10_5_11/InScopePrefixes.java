/*
 * Implements an XQuery function that lists the namespace prefixes in scope on one element node.
 * invoke builds a new PrefixIterator for each call. Its constructor reads the single node
 * argument, collects that element's in-scope namespaces through NamespaceUtil and keeps an
 * iterator over their prefixes. Each nextItem call then yields one prefix lazily and returns null
 * once the prefixes run out.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import java.util.Iterator;
import java.util.Map;

/**
 * Returns the in-scope prefixes for the given element.
 */
public class InScopePrefixes extends ArgumentCheckedFunction {

    private static final SequenceType[] ARG_TYPES = {SequenceType.nodeType((short) 1, (short) 0)};

    /**
     * Does this method accept <code>argc</code> number of arguments?
     */
    @Override
    public boolean acceptsArgCount(int argc) {
        // Only one-argument calls are accepted; getSignatures returns ARG_TYPES for any argc and
        // relies on this check.
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        // Declared as string, while nextItem returns plain strings for the default namespace and
        // NCNAME-typed strings for all other prefixes.
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 1);
    }

    private static final class PrefixIterator extends ResultSequence {

        private final Iterator<String> prefixes;

        private PrefixIterator(ExprInfo info, QueryContext2 context, ResultSequence[] args) {
            super(info, context);
            // getSingleItem expects the argument sequence to hold exactly one node, and the cast
            // on the next line requires that node to be an element.
            XQueryValue paramVal = args[0].getSingleItem();
            DomElement currElement = (DomElement) paramVal.getDomNode();
            // The prefixes come out in the key order of this map, because its key set iterator is
            // consumed lazily by nextItem.
            Map<String, String> namespacesByPrefix = NamespaceUtil.inScopeNamespaces(currElement, true);
            this.prefixes = namespacesByPrefix.keySet().iterator();
        }

        @Override
        public XQueryValue nextItem() {
            if (this.prefixes.hasNext()) {
                String prefix = this.prefixes.next();
                if ("xmlns".equals(prefix)) {    // this is used to indicate the default namespace
                    return new StringValue("");    // default namespace is represented as "" ie. string literal
                } else {
                    // Every other prefix keeps the NCNAME type; for example, a prefix "p" yields
                    // the NCNAME "p".
                    return new StringValue(prefix, MinetraXQueryValueIf.NCNAME);
                }
            } else {
                // Returning null marks the end of the result sequence.
                return null;
            }
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    /**
     * Execute this function.
     */
    @Override
    public ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered, ResultSequence[] args) {
        return new PrefixIterator(info, context, args);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }
}
