package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.XmlNameValidator;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Represents a XQueryValue of type xs:QName.
 */
public final class QNameValue extends AtomicValue2 {
	
	private final String uri;   // May be null (when parsing a Q{...URI} QName)
	private final String qname;

    private QNameValue(
        String uri,
        String   qname    
    ) {
    	assert uri != null;
        checkLegalQName(qname);
        this.uri = uri;
        this.qname = qname;
    }

    private QNameValue(TypeInfo schemaTypeInfo, String uri, String qname) {
        super(schemaTypeInfo);
        assert uri != null;
        checkLegalQName(qname);
        this.uri = uri;
        this.qname = qname;
	}

	/**
	 * Runs in both constructors after the namespace is resolved, so an unbound prefix is reported
	 * before an illegal name. Illegal names raise FORG0001.
	 */
	private static void checkLegalQName(String qname) {
		if (!XmlNameValidator.isValidQName(qname, false))
    		throw new MinetraXQueryTypeException(null, "FORG0001", "Not a legal xs:QName " + qname);
	}

	/**
	 * Joins a non-empty prefix and the local part, so prefix x with local part a gives x:a. With
	 * an empty prefix only the local part is kept.
	 */
	public static QNameValue fromQName(QName qname) {
		String qn;
		if (qname.getPrefix().length() != 0) 
			qn = qname.getPrefix() + ":" + qname.getLocalPart();
		else qn = qname.getLocalPart();
		return new QNameValue(qname.getNamespaceURI(), qn);
	}
    
	/**
	 * Trims the name and splits it at the first colon, so " x:a " becomes x:a with prefix x.
	 * Unprefixed element names take the URI bound to the empty prefix, while unprefixed attribute
	 * names get no namespace.
	 */
	private static QNameValue parseQName(PrefixScope scope, String qname, boolean elementRef) {
		qname = qname.trim();
		int colon = qname.indexOf(':');
		String uri;
		if (colon == -1) {
			// unprefixed
			uri = elementRef ? scope.resolvePrefix("") : "";
		}
		else {
			String prefix = qname.substring(0, colon);
			uri = scope.resolvePrefix(prefix);
			// A prefix bound to the empty URI counts as unbound here and raises XQDY0074.
			// parseTypedQName and parseSchemaQName test for null instead and raise XPST0081 and
			// FONS0004.
			if (uri.length() == 0)
				throw new MinetraXQueryErrorException(null,"XQDY0074", "No namespace in scope for QName \"" + qname + '"');
		}	
		return new QNameValue(uri, qname);
	}
    
	public static QNameValue ofLocalName(String localName) {
		return new QNameValue("", localName);
	}
	
	/**
	 * Parses an attribute QName in the given scope; an unprefixed name gets no namespace.
	 * @throws MinetraXQueryErrorException XQDY0074, when the prefix maps to no namespace
	 */
	public static QNameValue parseAttributeQName(PrefixScope scope, String qname) {
		return parseQName(scope, qname, false);
	}

	/**
	 * Parses an URI qualified name, like Q{namespace}local
	 * @throws MinetraXQueryErrorException when the name is not a legal "URI qualified name"
	 */
	public static QNameValue parseUriQualifiedName(String qname) {
		int startIndex = qname.indexOf("Q{");
		int endUriIndex = qname.indexOf('}');
		// Q{}a, at 4 characters, is the shortest form that passes this check. Only the first
		// closing brace ends the URI, and the local part is not trimmed: Q{urn}x gives URI urn and
		// local part x.
		if (qname.length()>=4 && startIndex == 0 && endUriIndex != -1) {
			// legal length and Q{...} is present
			String uri = (endUriIndex == 2) 
						  ? null  
						  : qname.substring(2, endUriIndex);
			String local = qname.substring(endUriIndex + 1);
			return new QNameValue(null, uri, local);			
		} else
		throw new MinetraXQueryErrorException("Not a valid URI Qualified name \"" +qname + '"');    	
	}

	/**
	 * Parses a QName, resolving its prefix against the namespaces in scope of
	 * the given node.
	 */
	public static QNameValue parseQNameInContext(DomNode inContext, String qname, boolean elementRef) {
		return parseSchemaQName(null, inContext, qname, elementRef);
	}

	/**
	 * Parses a QName, resolving its prefix against the namespaces in scope of
	 * the given node, and attaches the given schema type info.
	 * @throws MinetraXQueryErrorException FONS0004, when the prefix cannot be resolved
	 */
    public static QNameValue parseSchemaQName(TypeInfo schemaTypeInfo, DomNode inContext, String qname, boolean elementRef) {
        String uri;
    	qname = qname.trim();
		int colon = qname.indexOf(':');
		if (colon == -1) {
			// Only element names pick up the default namespace. A missing default gives the empty
			// URI, not an error.
			if (elementRef) {
				uri = inContext.lookupNamespaceURI(null);
				if (uri == null) {
					uri = "";
				}
			}
			else uri = ""; 
		}
		else {
			uri = inContext.lookupNamespaceURI(qname.substring(0, colon));
			if (uri == null)
				throw new MinetraXQueryErrorException(null, "FONS0004", "No namespace in scope for QName \"" + qname + '"');
		}	
		return new QNameValue(schemaTypeInfo, uri, qname);
	}

	/**
	 * Parses a QName in the given scope and attaches the given schema type info.
	 * @throws MinetraXQueryErrorException XPST0081, when the prefix cannot be resolved
	 */
	public static XQueryValue parseTypedQName(TypeInfo schemaTypeInfo, PrefixScope scope, String qname, boolean elementRef) {
		String uri;
		qname = qname.trim();
		int colon = qname.indexOf(':');
		if (colon == -1) {
			uri = elementRef ? scope.resolvePrefix("") : "";
		}
		else {
			uri = scope.resolvePrefix(qname.substring(0, colon));
			if (uri == null)
				throw new MinetraXQueryErrorException(null, "XPST0081", "No namespace in scope for QName \"" + qname + '"');
		}	
		return new QNameValue(schemaTypeInfo, uri, qname);
	}

	/** 
	 * Parses an element QName in the given scope; an unprefixed name is resolved
	 * against the empty prefix.
	 * @throws MinetraXQueryErrorException XQDY0074, when the prefix maps to no namespace
	 */
	public static QNameValue parseElementQName(PrefixScope scope, String qname) {
		return parseQName(scope, qname, true);
	}
	    
    /**
	 * Creates a QNameValue with the given namespace uri from the trimmed name.
	 */
	public static QNameValue ofUriAndName(String uri, String name) {
        // Only the name is trimmed; the URI is stored as given.
        name = name.trim();
		return new QNameValue(uri, name);
    }
    
    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.QNAME;
    }
    
    @Override
    public short getDataModelType() {
    	return MinetraXQueryValueIf.QNAME;
    }
    
    @Override
    public String toString() {
        return qname;
    }

	@Override
	public QName asQName() {
		return new QName(uri, getLocalName(), getPrefix());
	}

	/**
	 * The value is already resolved, so the scope is ignored and may be null. compareValues relies
	 * on this when it passes null.
	 */
	@Override
	public QNameValue resolveQName(PrefixScope scope) {
		return this;
	}
	
	@Override
	public QNameValue resolveElementQName(PrefixScope scope) {
		return this;
	}
	
    public String getURI() {
        return uri;
    }

    public String getQName() {
        return qname;
    }
    
    public String getLocalName() {
    	// Splits at the first colon, so p:a gives local part a, and getPrefix gives p.
    	int colon = qname.indexOf(':');
    	if (colon == -1) return qname;
    	return qname.substring(colon + 1);
    }
    
    public String getPrefix() {
    	int colon = qname.indexOf(':');
    	if (colon == -1) return "";
    	return qname.substring(0, colon);
    }

	/**
	 * Compares 2 QName values.
	 * 2 QNames are equal if their uri is equal and their localnames are equal.
	 */
    @Override
    public int compareValues(XQueryValue v, Collation collator) {
        // The code that both type getters here return marks the other value as a QName.
        if (v.getNodeType() == MinetraXQueryValueIf.QNAME) {
            QNameValue q = v.resolveQName(null);
            String uri1 = this.getURI();
            String uri2 = q.getURI();
			// A null URI sorts before any non-null one. Otherwise the URIs and then the local
			// names are compared with the collator. Prefixes play no part, so p:x and q:x in one
			// namespace compare as 0.
			int cmp = 0;
            if (uri1 == null) {
                if (uri2 != null) {
                    return -1;
                }	
            } else {
                if (uri2 == null) {
                    return 1;
                }
                cmp = collator.compare(uri1, uri2);
            }
            if (cmp == 0)
             	cmp = collator.compare(this.getLocalName(), q.getLocalName());
            return cmp;
        } else return super.compareValues(v, collator);
    }
    
    @Override
    public String getXQueryTypeName() {
        return "xs:QName";
    }
	
	@Override
	public int hashCode() {
		return 31*qname.hashCode() + (uri == null ? 0 : uri.hashCode());
	}

	/**
	 * Compares the lexical name, prefix included, and the URI. Two values that compareValues rates
	 * as 0 can therefore be unequal here. hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QNameValue other = (QNameValue) obj;
		if (qname == null) {
			if (other.qname != null) return false;
		} 
		else if (!qname.equals(other.qname)) {
			return false;
		}
		if (uri == null) {
			if (other.uri != null) return false;
		} 
		else if (!uri.equals(other.uri)) {
			return false;
		}
		return true;
	}
}
