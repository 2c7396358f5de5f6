package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Allows for the computation of the content digest of an arbitrary DOM subtree.
 *
 * The content digest ignores node identity.
 * For example, two attributes with the same expanded name and value will always have the same digest.
 *
 * This class is not thread safe.
 */


final class NodeDigester
{
    /**
     * Returns <tt>true</tt> iff the digests of the two nodes are equal.
     */
    boolean sameDigest(DomNode n1, DomNode n2){
        // Shallow digests: only the nodes' own content counts, not their children.
        return Arrays.equals(computeDigest(n1, false), computeDigest(n2, false));
    }

    /**
     * Recursive calls each pop their own instance, because an instance goes back to the pool only
     * after its digest is finished.
     */
    private final Stack<MessageDigest> digestPool = new Stack<MessageDigest>();

    /** Uses a pool of {@link MessageDigest}s to avoid (re)creation on performance critical parts. */
    private MessageDigest getMessageDigest(){
        // An empty pool means a new MD5 instance. A pooled one is reset first, so no earlier input
        // carries over.
        if (digestPool.isEmpty()) {
            try {
                return MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException nsae) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, nsae);    // Won't happen
            }
        }
        MessageDigest md = digestPool.pop();
        md.reset();
        return md;
    }

    /** Converts a String to its bytes representation, without taking locale settings into account. */
    private static byte[] getBytes(String s){
        try {
            // A fixed encoding keeps digests independent of the platform default charset.
            return s.getBytes("UTF-16BE");
        }
        catch (UnsupportedEncodingException uce) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, uce);    // Won't happen
        }
    }

    /** Convenience method that returns either the plain node name, or the node's namespace-uri and name. */
    private static String expandedName(Node n) {
        // getNodeName includes any prefix, so nodes that differ only in prefix get different
        // digests.
        String localName = n.getNodeName();
        String nsURI = n.getNamespaceURI();
        if (nsURI == null) {
            return localName;
        }
        // For example, namespace "urn:a" and name "p:x" give "urn:a/p:x".
        return nsURI + "/" + localName;
    }

    private static final class AttributeEntry {
        final String expandedName;
        final String value;
        String rawValue;

        AttributeEntry(String expandedName, String value){
            this.expandedName = expandedName;
            this.value = value;
        }
    }

    private void digestAttributes(MessageDigest dig, DomElement e){
        ArrayList<AttributeEntry> attributes = new ArrayList<>();
        for (DomAttr attr = e.getFirstAttr(); attr != null; attr = attr.getNextAttr() ) {
            AttributeEntry a = new AttributeEntry(expandedName(attr), attr.getValue());
            a.rawValue = attr.getRawValue();
            attributes.add(a);
        }
        // Sorting by expanded name makes the digest independent of attribute order.
        Collections.sort(attributes, new Comparator<AttributeEntry>(){
            @Override
            public int compare(AttributeEntry o1, AttributeEntry o2) {
                return o1.expandedName.compareTo(o2.expandedName);
            }
        });

        for (AttributeEntry a : attributes) {
            dig.update(getBytes(a.expandedName));
            dig.update(getBytes(a.value));
            // The raw value is added only when present.
            if (a.rawValue != null) dig.update(getBytes(a.rawValue));
        }
    }

    /**
     * Computes the digest of the given subtree.
     * @param deep if <tt>true</tt>, recursively digest the children.
     */
    byte[] computeDigest(DomNode n, boolean deep){
        MessageDigest dig = getMessageDigest();
        // The node type goes in first, so a text node and a comment with the same value digest
        // differently.
        dig.update((byte)n.getNodeType());
        switch (n.getNodeType()) {
            case DomNode.TEXT_NODE :
            case DomNode.CDATA_SECTION_NODE :
            case DomNode.COMMENT_NODE :
                dig.update(getBytes(n.getNodeValue()));
                break;
            case DomNode.ELEMENT_NODE :
                dig.update(getBytes(expandedName(n)));
                DomElement e = (DomElement)n;
                digestAttributes(dig, e);
                break;
            case DomNode.PROCESSING_INSTRUCTION_NODE :
                dig.update(getBytes(n.getNodeName()));
                dig.update(getBytes(n.getNodeValue()));
                break;
            case DomNode.ENTITY_REFERENCE_NODE :
                DomNode child = n.getFirstChild();
                dig.update(getBytes(expandedName(n)));
                while (child != null) {
                    // Entity reference content is always digested deep, even when deep is false.
                    byte [] cd = computeDigest(child, true);
                    dig.update(cd);
                    child = child.getNextSibling();
                }
                break;
            case DomNode.DOCUMENT_TYPE_NODE:
                DomDocumentType doctype = (DomDocumentType) n;
                dig.update(getBytes(doctype.getNodeName()));
                String publicId = doctype.getPublicId();
                if (publicId != null) dig.update(getBytes(publicId));
                String systemId = doctype.getSystemId();
                if (systemId != null) dig.update(getBytes(systemId));
                DomSchemaDocument dtd = doctype.getDtd();
                // The DTD is digested deep and its digest is mixed in.
                if (dtd != null) dig.update(computeDigest(dtd, true));
                break;
            default :
                break;
        }

        if (deep){
            DomNode child = n.getFirstChild();
            while (child != null) {
                byte [] cd = computeDigest(child, true);
                dig.update(cd);
                child = child.getNextSibling();
            }
        }

        // digest() also resets the instance before it goes back to the pool.
        byte[] b = dig.digest();

        // If an exception escapes earlier, the instance is not pushed back, and a later call
        // creates a new one.
        digestPool.push(dig);
        return b;
    }

}
