/*
 * Presents an xmlns attribute of an element as a namespace node by forwarding every name, value,
 * owner and document query to the wrapped DomAttr. The node keeps no other state of its own. Its
 * namespace URI, node value and string value are all the attribute's value, while its node name is
 * the attribute's local name. Equality and hash codes come from the wrapped attribute, so
 * separately built wrappers for one declaration compare equal. Serialization, export and external
 * registration throw instead of working.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.Set;

/** 
 * Helper class for representing namespace nodes on elements.
 */
public class DomNamespaceNode extends DomNode {

	/**
	 * The xmlns attribute this node stands for. Every getter, equals and hashCode dereference it,
	 * so it must not be null.
	 */
	private DomAttr namespaceDeclaration;
	
	public DomNamespaceNode(DomAttr declaration) {
        // Passes null and 0 to DomNode. This node's data is read from the declaration rather than
        // from the superclass.
        super(null,0);
		namespaceDeclaration=declaration;
	}

	public int hashCode() {
		return namespaceDeclaration.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof DomNamespaceNode) {
			DomNamespaceNode other=(DomNamespaceNode)obj;
			// Wrappers are equal when their declarations are equal, so a wrapper built fresh by an
			// iterator matches one built earlier for the same attribute.
			return namespaceDeclaration.equals(other.namespaceDeclaration);
		}
		return false;
	}

	/**
	 * Imports the declaration into session t, so the new node wraps that session's view of the
	 * attribute rather than this one's.
	 */
	public DomNamespaceNode cloneObjectTo(Session t) {
        return new DomNamespaceNode(
		    t.importObject(namespaceDeclaration));
	}

    public String getNamespaceURI() {
        return namespaceDeclaration.getNodeValue();
    }

    public String getNodeName() {
		return namespaceDeclaration.getLocalName();
	}

    public String getPrefix() {
		return namespaceDeclaration.getPrefix();
	}

    /**
     * Does nothing, so the prefix cannot be changed through the namespace node.
     */
    public void setPrefix(String prefix) {
	}

    public String getNodeValue() {
		return namespaceDeclaration.getNodeValue();
	}

    public short getNodeType() {
		return MinetraNodeIf.NAMESPACE_NODE;
	}

    /**
     * Does nothing, so the URI can only change through the declaring attribute itself.
     */
    public void setNodeValue(String nodeValue) {
	}

    public String getExpandedNodeName() {
        // The default declaration (xmlns) has no prefix and so no name.
        return getPrefix() == null ? null : getNodeName();
    }

    public DomDocument getOwnerDomDocument() {
        return namespaceDeclaration.getOwnerDomDocument();
    }

    /**
     * The doc argument is ignored. The copy wraps the same declaration, so it still reports the
     * original owner element and document.
     */
    public DomNamespaceNode createCopy(DomDocument doc) {
        return new DomNamespaceNode(this.namespaceDeclaration);
	}

    public DomNode getOwnerNode() {
		return namespaceDeclaration.getOwnerElement();
	}
    
    public int getNameBasePostfixCode() {
        return namespaceDeclaration.getNameBasePostfixCode();
    }
    
	public void registerAsExternal() {
		throw new MinetraException(MinetraException.INTERNAL_ERROR);
	}

	public void unregisterAsExternal() {
		throw new MinetraException(MinetraException.INTERNAL_ERROR);
	}
	
	/**
	 * The parent of a namespace node is its owner element. DomNodeComparator's upward walks and
	 * level counts rely on this.
	 */
	public DomLocation oneUp() {
		return getOwnerNode();
	}

    public DomLocation oneUp(DomLocation absoluteRoot) {
        // Returns null when this node is the given root, so an upward walk stops at it.
        return this.equals(absoluteRoot) ? null : getOwnerNode();
	}

    public String getStringValue() {
		return getNamespaceURI();
	}
    
    public DomRange getCoveringRange() {
        String value = getNamespaceURI();
        // The range spans the URI as text. A 20-character URI gives points (this,0) and (this,20),
        // and a null URI gives an empty range at 0.
        int length = value == null ? 0 : value.length();
        return new DomRange(new DomPoint(this, 0), new DomPoint(this, length));
    }

	protected SerialFrame serializeFields(DataStreamWriter s, SerialFrame sc) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                  "Namespace node cannot be serialized");
	}
	
	public DeserializeStep deserializeFields(Deserializer s, DeserializeStep sc) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                  "Namespace node cannot be serialized");
	}
	
    public void addAllReferences(Set<Long> alreadyExported, Collection<StoredObject> objectsToExport) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                  "Namespace node should not exist persistently");
	}
	
	// These methods return the internal representation of the labels for namespace nodes
	public short getBaseType() {
        return MinetraXQueryValueIf.UNTYPED_ATOMIC;
	}

	public short getActualType() {
        return MinetraXQueryValueIf.UNTYPED_ATOMIC;
	}

    /*
     * Checks for consistency. This should always return true
     *
     */
    public boolean checkDomNodeConsistency(DomDocument ownerDoc, DomElement ownerElem, ReportPrinter pw)
    {
        // Failures are collected rather than returned at once, so one run can report both a wrong
        // document owner and a wrong element owner.
        boolean result = true;

        try
        {
            DomDocument actualDomDoc = getOwnerDomDocument();
            // A null expected owner is always reported as a mismatch.
            if (ownerDoc == null || !ownerDoc.equals(actualDomDoc))
            {
                pw.println("namespace node : " + this.toString() + " has incorrect document owner : " + actualDomDoc);
                result = false;
            }

            DomNode actualDomElem = getOwnerNode();
            if (ownerElem == null || !ownerElem.equals(actualDomElem))
            {
                pw.println("namespace node : " + this.toString() + " has incorrect element owner : " + actualDomElem);
                result = false;
            }

            // The results are discarded. These calls only check that reading the declaration does
            // not throw.
            getNamespaceURI();
            getNodeName();
            getPrefix();
            getNodeValue();
        }
        catch (Throwable t)
        {
            // Any throwable, including one from the getters above, is printed and turns the result
            // false instead of propagating to the caller.
            pw.println("exception happened during consistency check of namespace node : " + safeToString(pw)
                       + t.getMessage());
            result = false;
        }

        return result;
    }
}
