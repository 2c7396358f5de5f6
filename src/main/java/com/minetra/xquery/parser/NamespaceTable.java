/*
 * Keeps the static namespace bindings of a query as a singly linked chain of prefix-to-URI
 * entries, newest first. The constructor seeds the chain with the predeclared prefixes. add checks
 * the xml and xmlns rules and then prepends a binding. lookup and Scope.resolve walk from the
 * head, so the latest binding for a prefix wins. getScope and restoreScope let a caller save the
 * head before a nested scope and reset it afterwards, which drops the bindings prepended in
 * between.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.ExprInfo;

import javax.xml.namespace.QName;

/**
 * Namespace declarations. This is a linked list of namespace mappings.
 * 
 * <p>
 * This class should hold namespace information at <i>static</i> parse time
 * only.
 */
public class NamespaceTable {

    static final String   XQUERY_OPERATORS_NAMESPACE = "http://www.w3.org/2003/05/xpath-operators";
    private final ParseContext parseContext;
    /**
     * Head of the chain. Each add replaces it, so a Scope taken earlier still shows the bindings
     * as they were, apart from entries later appended by addToScope.
     */
    private Scope first;

    public NamespaceTable(ParseContext parseContext) {
        this.parseContext = parseContext;
        add(null, "xml", "http://www.w3.org/XML/1998/namespace");
        add(null, "xs", "http://www.w3.org/2001/XMLSchema");
        add(null, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
        add(null, "fn", "http://www.w3.org/2005/xpath-functions");
        add(null, "local", "http://www.w3.org/2005/xquery-local-functions");
        add(null, "op", XQUERY_OPERATORS_NAMESPACE);
        add(null, "minetra", "http://www.x-hive.com/2001/08/xquery-functions");
    }

    public Scope getScope() {
        return first;
    }

    public void restoreScope(Scope scope) {
        first = scope;
    }

    public void add(UntypedTree node, String prefix, String uri) {
        // The seeded bindings pass a null node, so any error for them has no position info.
        ExprInfo info = node == null ? null: node.createInfo();
        if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri))
            parseContext.addError(info, "XQST0070", "Binding the 'xml' prefix to a different namespace URI than 'http://www.w3.org/XML/1998/namespace' is forbidden.");
        else if("http://www.w3.org/XML/1998/namespace".equals(uri) && !"xml".equals(prefix))
            parseContext.addError(info, "XQST0070", "Binding the XML namespace URI 'http://www.w3.org/XML/1998/namespace' to a prefix other than 'xml' is forbidden.");
        else if ("xmlns".equals(prefix))
            parseContext.addError(info, "XQST0070", "The namespace prefix 'xmlns' may not be redefined");
        
        // The binding is added even when a check above reported an error, so parsing can go on and
        // collect further errors.
        first = new Scope(prefix, uri, first);
    }

    public String lookup(String prefix) {
        return first.lookup(prefix);
    }

    public static final QName qnInXS(String localname) {
        return new QName("http://www.w3.org/2001/XMLSchema", localname, "xs");
    }

    public static final QName qnInFN(String localname) {
        return new QName("http://www.w3.org/2005/xpath-functions", localname, "fn");
    }
    
    public static final QName qnInOP(String localname) {
        return new QName(NamespaceTable.XQUERY_OPERATORS_NAMESPACE, localname, "op");
    }
    
    public static final QName qnInMinetra(String localname) {
        return new QName("http://www.x-hive.com/2001/08/xquery-functions", localname, "minetra");
    }

    public static class Scope {
        private final String  prefix;
        private final String  uri;

        private Scope  next;

        Scope(String prefix, String uri, Scope next) {
            this.prefix = prefix;
            this.uri = uri;
            this.next = next;
        }

        /**
         * Turns a lexical qname into a QName.
         */
        public QName resolve(String qname) {
            int colon = qname.indexOf(':');
            if (colon == -1)
                return new QName(qname);
            String prefix = qname.substring(0, colon);
            String uri = lookup(prefix);
            String localpart = qname.substring(colon + 1);
            return new QName(uri, localpart, prefix);
        }

        /**
         * Lookup the URI associated with a prefix.
         */
        public String lookup(String prefix) {
            // The walk starts at this entry, so later bindings shadow older ones: after add(n,
            // "p", "u1") and add(n, "p", "u2"), lookup("p") returns "u2".
            for (Scope s = this; s != null; s = s.next)
                if (s.prefix.equals(prefix)) {
                    return s.uri;
                }
            // not found
            return "";
        }

        private void setNextScope(Scope scope) {
            this.next = scope;
            
        }

        /**
         * Walks to the tail and appends there, so the new binding has the lowest priority and is
         * seen from every Scope that shares that tail.
         */
        public void addToScope(String prefix, String uri) {
            Scope nextScope = this.next;
            Scope lastScope = this;
            while(nextScope != null) {
                lastScope = nextScope;
                nextScope = nextScope.next;
            }
            Scope newScope = new Scope(prefix, uri, null);
            lastScope.setNextScope(newScope);
            
        }

    }

}
