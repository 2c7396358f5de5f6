/*
 * Keeps the in-scope namespace prefix bindings as a linked list of NamespaceScope entries.
 * bindPrefix adds a new head, so a newer binding of the same prefix hides older ones. Lookups walk
 * from the head toward the oldest entry and return the first match. The constructor seeds the list
 * with the predefined prefixes, and bindPrefix records broken prefix rules as errors on the
 * ParseContext.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.ExprInfo;

import javax.xml.namespace.QName;

public class NamespaceResolver {

    /**
     * One binding plus a link to the next older binding; the chain ends at a null parent.
     */
    static public class NamespaceScope {
	private final String prefix;
    	private final String uri;
    	private NamespaceScope parentScope;
	
	NamespaceScope(String prefix, String uri, NamespaceScope parent) {
	    this.prefix = prefix;
	    this.uri = uri;
	    parentScope = parent;
	}
    
	/**
	 * For example, "p:item" with p bound gives a QName with p's URI, local part "item" and prefix
	 * "p". An unbound prefix gets an empty URI, and a name without a colon gets no namespace.
	 */
	public QName toQName(String qname) {
		int colon = qname.indexOf(':');
		if (colon == -1) {
			// apparently there is no namespace prefix, so no namespace either.  
			return new QName(qname);
		}
		String namePrefix = qname.substring(0, colon);
		String nameUri = resolvePrefix(namePrefix);
		String localpart = qname.substring(colon+1);
		return new QName(nameUri,localpart,namePrefix);
	}

	public String resolvePrefix(String prefix) {
	    for (NamespaceScope scope = this; scope != null; scope = scope.parentScope) {
		if (scope.prefix.equals(prefix)) {
		    return scope.uri;
		}
	    }
	    return "";
	}
    
	private void setParentScope(NamespaceScope scope) {
	    parentScope = scope;
	}
	
	/**
	 * Adds the binding at the far end of the chain, so it is consulted last and any existing
	 * binding of the same prefix hides it.
	 */
	public void appendScope(String prefix, String uri) {
	    NamespaceScope nextScope = parentScope;
	    NamespaceScope lastScope = this;
	    while (nextScope != null) {
		lastScope = nextScope;
		nextScope = nextScope.parentScope; 
	    }
	    NamespaceScope newScope = new NamespaceScope(prefix, uri, null);
	    lastScope.setParentScope(newScope);
	}
    }
    
    private NamespaceScope scope;
    private final ParseContext parseContext;
    
    /**
     * These calls pass a null node, so any rule broken here would be reported without expression
     * info; the last prefix bound is the first one searched.
     */
    public NamespaceResolver(ParseContext parseContext) {
    	this.parseContext = parseContext;
    	// set up some standard bindings
    	bindPrefix(null, "xml", "http://www.w3.org/XML/1998/namespace");
    	bindPrefix(null, "xs", "http://www.w3.org/2001/XMLSchema");
    	bindPrefix(null, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
    	bindPrefix(null, "fn", "http://www.w3.org/2005/xpath-functions");
    	bindPrefix(null, "local", "http://www.w3.org/2005/xquery-local-functions");
    	bindPrefix(null, "op", "http://www.w3.org/2003/05/xpath-operators");
    	bindPrefix(null, "minetra", "http://www.x-hive.com/2001/08/xquery-functions");
    }
    
    public NamespaceScope getScope() {
	return scope;
    }
    
    public void setScope(NamespaceScope scope) {
	this.scope = scope;
    }
    
    /**
     * Errors are only recorded on the ParseContext; the binding is still pushed, so a forbidden
     * binding still takes effect for lookups.
     */
    public void bindPrefix(AstNode node, String prefix, String uri) {
    	// check for violations of namespace binding rules
    	ExprInfo info = (node == null) ? null : node.exprInfo();
		// The three checks exclude one another: "xml" bound to another URI, the XML namespace
		// bound under another prefix, or any binding of "xmlns".
		if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri)) {
			parseContext.addError(info, "XQST0070", "Binding the 'xml' prefix to a different namespace URI than 'http://www.w3.org/XML/1998/namespace' is forbidden.");
		} else if ("http://www.w3.org/XML/1998/namespace".equals(uri) && !"xml".equals(prefix)) {
			parseContext.addError(info, "XQST0070", "Binding the XML namespace URI 'http://www.w3.org/XML/1998/namespace' to a prefix other than 'xml' is forbidden.");
		} else if ("xmlns".equals(prefix)) {
			parseContext.addError(info, "XQST0070", "The namespace prefix 'xmlns' may not be redefined");
		}
    	scope = new NamespaceScope(prefix, uri, scope);
    }
    
    public String resolvePrefix(String prefix) {
    	return scope.resolvePrefix(prefix);
    }
    
    /**
     * Each helper builds a QName in a fixed namespace using that namespace's usual prefix.
     */
    public static final QName xsName(String localname) {
    	return new QName("http://www.w3.org/2001/XMLSchema",localname,"xs");
    }
    
    public static final QName fnName(String localname) {
    	return new QName("http://www.w3.org/2005/xpath-functions",localname,"fn");
    }
    
    public static final QName opName(String localname) {
    	return new QName("http://www.w3.org/2003/05/xpath-operators",localname,"op");
    }
    
    public static final QName minetraName(String localname) {
    	return new QName("http://www.x-hive.com/2001/08/xquery-functions",localname,"minetra");
    } 
}
