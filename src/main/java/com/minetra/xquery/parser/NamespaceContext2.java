/*
 * Tracks namespace prefix bindings during parsing in a linked PrefixScope stack whose head is the
 * most recent binding. The constructor pre-binds the standard prefixes. bindPrefix pushes a new
 * binding and reports forbidden ones to the ParseContext. Lookups walk from the head, so a later
 * binding shadows an earlier one for the same prefix. Static helpers build QNames in fixed
 * namespaces.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.ExprInfo;

import javax.xml.namespace.QName;

public class NamespaceContext2
{

    private PrefixScope scope;

    private final ParseContext parseContext;

    static final String XPATH_OPERATORS_URI = "http://www.w3.org/2003/05/xpath-operators";

    public NamespaceContext2(ParseContext parseContext) {
        this.parseContext = parseContext;
        // A null node means no ExprInfo is built. These bindings are pushed in order, so "minetra"
        // ends up at the head of the stack.
        bindPrefix(null, "xml",   "http://www.w3.org/XML/1998/namespace");
        bindPrefix(null, "xs",    "http://www.w3.org/2001/XMLSchema");
        bindPrefix(null, "xsi",   "http://www.w3.org/2001/XMLSchema-instance");
        bindPrefix(null, "fn",    "http://www.w3.org/2005/xpath-functions");
        bindPrefix(null, "local", "http://www.w3.org/2005/xquery-local-functions");
        bindPrefix(null, "op",    XPATH_OPERATORS_URI);
        bindPrefix(null, "minetra",    "http://www.x-hive.com/2001/08/xquery-functions");
    }

    /**
     * @return the currently active prefix bindings
     */
    public PrefixScope getScope() {
        return scope;
    }

    /**
     * Setting an earlier head restores that state and drops every binding pushed after it.
     */
    public void setScope(PrefixScope scope) {
        this.scope = scope;
    }

    /**
     * Forbidden bindings of "xml" or "xmlns" are reported through addError but are still
     * pushed, so parsing can continue.
     */
    public void bindPrefix(UntypedTree node, String prefix, String uri) {
        ExprInfo info = node == null? null : node.createInfo();
        if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri)) {
            parseContext.addError(info, "XQST0070", "Binding the 'xml' prefix to a different namespace URI than 'http://www.w3.org/XML/1998/namespace' is forbidden.");
        } else if ("http://www.w3.org/XML/1998/namespace".equals(uri) && !"xml".equals(prefix)) {
            parseContext.addError(info, "XQST0070", "Binding the XML namespace URI 'http://www.w3.org/XML/1998/namespace' to a prefix other than 'xml' is forbidden.");
        } else if ("xmlns".equals(prefix)) {
            parseContext.addError(info, "XQST0070", "The namespace prefix 'xmlns' may not be redefined");
        }
        // Pushes a new head linked to the old one. An earlier binding of the same prefix stays in
        // the chain but is shadowed.
        scope = new PrefixScope(prefix, uri, scope);
    }

    public String resolvePrefix(String prefix) {
        return scope.resolvePrefix(prefix);
    }

    public static final QName xsQName(String localname) {
        return new QName("http://www.w3.org/2001/XMLSchema", localname, "xs");
    }

    public static final QName fnQName(String localname) {
        return new QName("http://www.w3.org/2005/xpath-functions", localname, "fn");
    }

    public static final QName opQName(String localname) {
        return new QName(XPATH_OPERATORS_URI, localname, "op");
    }

    public static final QName mathQName(String localname) {
        return new QName("http://www.w3.org/2005/xpath-functions/math", localname, "math");
    }

    public static final QName minetraQName(String localname) {
        return new QName("http://www.x-hive.com/2001/08/xquery-functions", localname, "minetra");
    }

    /**
     * Linked list of prefix to namespace URI bindings.
     */
    public static class PrefixScope
    {
        private final String prefix;

        private final String uri;

        private PrefixScope next;

        PrefixScope (String prefix, String uri, PrefixScope next)
        {
            this.prefix = prefix;
            this.uri    = uri;
            this.next   = next;
        }

        public QName expandQName(String qname)
        {
            // A name without a colon gets no namespace. Otherwise the prefix is resolved through
            // this chain: with the constructor's bindings, "fn:count" gives local part "count" in
            // the xpath-functions namespace with prefix "fn". An unbound prefix gives an empty
            // namespace URI rather than an error.
            final int colon = qname.indexOf(':');
            if (colon == -1) {
                return new QName(qname);
            }

            String namePrefix = qname.substring(0, colon);

            String nameUri = resolvePrefix(namePrefix);

            final String localpart = qname.substring(colon+1);
            return new QName(nameUri, localpart, namePrefix);
        }

        public String resolvePrefix(String prefix) {
            PrefixScope scope = this;
            while (scope != null) {
                // equals is called on each stored prefix, so every entry in the chain needs a
                // non-null prefix. The first match from this node outward wins.
                if (scope.prefix.equals(prefix)) {
                    return scope.uri;
                }
                scope = scope.next;
            }
            return "";
        }

        private void setNext(PrefixScope scope) {
            this.next = scope;
        }

        /**
         * Appends at the tail rather than the head, so the new binding has the lowest priority. It
         * is found only when no nearer entry has the same prefix.
         */
        public void addBinding(String pref, String ns) {
            PrefixScope nextScope = this.next;
            PrefixScope lastScope = this;

            while (nextScope != null) {
                lastScope = nextScope;
                nextScope = nextScope.next;
            }

            PrefixScope newScope = new PrefixScope(pref, ns, null);
            lastScope.setNext(newScope);
        }
    }

}
