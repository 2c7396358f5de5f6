/*
 * Immutable xs:QName holding a namespace URI and the lexical name, either "prefix:local" or just
 * "local". The factory methods resolve a prefix to a URI from a compile-time NamespaceTable scope
 * or from a DOM node. An unprefixed name takes the default namespace only when it names an
 * element; attribute names get the empty URI. Each constructor validates the lexical name before
 * storing it. The prefix and local name are split off at the first colon when asked for. compare
 * orders values by URI and local name and ignores the prefix, while equals and hashCode use the
 * full lexical name and the URI.
 */
package com.minetra.xquery.types;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.XmlNames;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.parser.NamespaceTable;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * This class represents an xs:QName
 */
public final class XQueryQNameValue extends XQueryValue {
    /** the URI, or the empty string if there is no namespace URI */
    private final String uri;
    /** the qualified name */
    private final String qname;

    /**
     * Creates a new XQueryQNameValue.
     *
     * @param uri the uri (or the empty string if there is no namespace)
     * @param qname the qualified name
     */
    private XQueryQNameValue(String uri, String qname) {
        assert uri != null;
        // Validation comes before the fields are set, so a name that fails it never yields an
        // object.
        checkQualifiedName(qname);
        this.uri = uri;
        this.qname = qname;
    }

    private XQueryQNameValue(TypeInfo schemaTypeInfo, String uri, String qname) {
        super(schemaTypeInfo);
        assert uri != null;
        checkQualifiedName(qname);
        this.uri = uri;
        this.qname = qname;
    }

    private static void checkQualifiedName(String qname) {
        // A failing name raises FORG0001 with no stack trace element, because this static check
        // has none to hand.
        if (!XmlNames.isQualifiedName(qname, false)) {
            throw new MinetraXQueryTypeException(null, "FORG0001",
                                               "Not a legal xs:QName " + qname);
        }
    }

    /**
     * The lexical form is rebuilt from the QName's parts: prefix "x" and local part "a" give
     * "x:a", and an empty prefix gives just "a". The namespace URI is taken over unchanged.
     */
    public static XQueryQNameValue createFromQName(QName qname) {
        String qn;
        if (qname.getPrefix().length() != 0) {
            qn = qname.getPrefix() + ":" + qname.getLocalPart();
        } else {
            qn = qname.getLocalPart();
        }
        return new XQueryQNameValue(qname.getNamespaceURI(), qn);
    }

    /**
     * The name is trimmed first, so " p:a " is resolved with prefix "p". A prefix whose lookup
     * yields the empty string raises XQDY0074.
     */
    private static XQueryQNameValue createFromString(NamespaceTable.Scope scope, String name, boolean element) {
        name = name.trim();
        String uri;
        int colon = name.indexOf(':');
        if (colon == -1) {
            // Only element names inherit the scope's default namespace (looked up under "").
            // Attribute names and other unprefixed names get no namespace.
            uri = element ? scope.lookup("") : "";
        } else {
            String prefix = name.substring(0, colon);
            uri = scope.lookup(prefix);
            if (uri.length() == 0) {
                throw new MinetraXQueryErrorException(null,
                        "XQDY0074", "No namespace in scope for QName \"" + name + '"');
            }
        }
        return new XQueryQNameValue(uri, name);
    }

    public static XQueryQNameValue createFromLocalName(String name) {
        return new XQueryQNameValue("", name);
    }

    public static XQueryQNameValue createFromString(NamespaceTable.Scope scope, String name) {
        return createFromString(scope, name, false);
    }

    public static XQueryQNameValue createFromString(DomNode context, String name, boolean element) {
        // Same as the four-argument DOM variant, with no schema type information.
        return createFromString(null, context, name, element);
    }

    public static XQueryQNameValue createFromString(TypeInfo schemaTypeInfo, DomNode context, String name, boolean element) {
        name = name.trim();
        String uri;
        int colon = name.indexOf(':');
        if (colon == -1) {
            if (element) {
                // A null prefix asks the DOM node for its default namespace. A null answer means
                // there is none and becomes "", so the URI stays non-null.
                uri = context.lookupNamespaceURI(null);
                if (uri == null) {
                    uri = "";
                }
            } else {
                uri = "";
            }
        } else {
            uri = context.lookupNamespaceURI(name.substring(0, colon));
            // In the DOM form an unresolved prefix is signalled by null and reported as FONS0004.
            if (uri == null) {
                throw new MinetraXQueryErrorException(null,
                        "FONS0004", "No namespace in scope for QName \"" + name + '"');
            }
        }
        return new XQueryQNameValue(schemaTypeInfo, uri, name);
    }

    public static XQueryValueIf createFromString(TypeInfo info, NamespaceTable.Scope scope, String name, boolean element) {
        name = name.trim();
        String uri;
        int colon = name.indexOf(':');
        if (colon == -1) {
            uri = element ? scope.lookup("") : "";
        } else {
            uri = scope.lookup(name.substring(0, colon));
            // In this scope variant an unresolved prefix is detected as null and reported as
            // XPST0081.
            if (uri == null) {
                throw new MinetraXQueryErrorException(null,
                        "XPST0081", "No namespace in scope for QName \""
                        + name + '"');
            }
        }
        return new XQueryQNameValue(info, uri, name);
    }

    public static XQueryQNameValue createFromStringElement(NamespaceTable.Scope scope, String name) {
        // Resolves through the scope with element rules, so an unprefixed name picks up the
        // default element namespace.
        return createFromString(scope, name, true);
    }

    public static XQueryQNameValue createFromURI(String uri, String name) {
        // The URI is used as given, with no prefix lookup; only the name is trimmed.
        name = name.trim();
        return new XQueryQNameValue(uri, name);
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.QNAME;
    }

    @Override
    public short getBaseType() {
        return MinetraXQueryValueIf.QNAME;
    }

    @Override
    public String toString() {
        return qname;
    }

    @Override
    public QName asQName() {
        // The stored lexical name is split into local part and prefix, and the stored URI is
        // attached.
        return new QName(uri, getLocalName(), getPrefix());
    }

    @Override
    public XQueryQNameValue asQNameAttribute(NamespaceTable.Scope s) {
        // The name is already resolved, so the scope is not consulted.
        return this;
    }

    @Override
    public XQueryQNameValue asQNameElement(NamespaceTable.Scope aScope) {
        return this;
    }

    public String getURI() {
        return uri;
    }

    public String getQName() {
        return qname;
    }

    public String getLocalName() {
        // Splits at the first colon: "p:a" gives "a", and "a" is returned whole.
        int colon = qname.indexOf(':');
        if (colon == -1) {
            return qname;
        } else {
            return qname.substring(colon + 1);
        }
    }

    public String getPrefix() {
        // With no colon the prefix is "", matching what createFromQName expects for an unprefixed
        // name.
        int colon = qname.indexOf(':');
        if (colon == -1) {
            return "";
        } else {
            return qname.substring(0, colon);
        }
    }

    @Override
    public int compare(XQueryValueIf v, StringCollator collator) {
        int cmp = 0;
        // Two QNames are ordered by URI and then by local name, both through the collator. The
        // prefix plays no part, so "p:a" and "q:a" with the same URI compare as 0 even though
        // equals treats them as different.
        if (v.getNodeType() == MinetraXQueryValueIf.QNAME) {
            // On an XQueryQNameValue this returns the object itself, so the null scope is never
            // used.
            XQueryQNameValue q = v.asQNameAttribute(null);
            String uri1 = getURI();
            String uri2 = q.getURI();
            // A null URI sorts before a non-null one, and two null URIs go on to compare local
            // names.
            if (uri1 == null) {
                if (uri2 != null) {
                    return -1;
                }
            } else if (uri2 == null) {
                return 1;
            } else {
                cmp = collator.compare(uri1, uri2);
            }
            if (cmp == 0) {
                cmp = collator.compare(getLocalName(), q.getLocalName());
            }
        } else {
            cmp = super.compare(v, collator);
        }
        return cmp;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:QName";
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal objects hash alike.
        return 31 * qname.hashCode() + uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass check must accept the pair before the fields are compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        XQueryQNameValue other = (XQueryQNameValue) obj;
        if (qname == null) {
            if (other.qname != null) {
                return false;
            }
        } else if (!qname.equals(other.qname)) {
            return false;
        }
        if (uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!uri.equals(other.uri)) {
            return false;
        }
        return true;
    }
}
