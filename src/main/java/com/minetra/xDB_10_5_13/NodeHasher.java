/*
 * Computes MD5 fingerprints of DOM nodes so two nodes can be tested for equal content by comparing
 * digests. digest feeds the node type byte and then type-specific text into a MessageDigest,
 * recursing into children, DTDs and entity-reference contents with a separate digest object per
 * level and feeding each nested result into the parent digest. Digest objects come from a pool
 * that grows to the deepest recursion reached and go back to it after each use.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocumentType;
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
 * Hash used to hash nodes with an MD5 algorithm.
 */
final class NodeHasher {
    /**
     * An entry is pushed back only after its digest is produced, so a nested call never receives
     * an instance its caller is still using.
     */
    private final Stack<MessageDigest> pool = new Stack<MessageDigest>();

    boolean isSameContent(final DomNode n1, final DomNode n2) {
        // processChildren is false, so children are not compared; DTDs and entity-reference
        // contents still are, as those cases recurse on their own.
        return Arrays.equals(digest(n1, false),
                digest(n2, false));
    }

    byte[] digest(final DomNode n, final boolean processChildren) {
        final MessageDigest messageDigest = getMessageDigest();

        // The type byte separates, for example, a text node from a comment with the same value.
        messageDigest.update((byte) n.getNodeType());

        switch (n.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
                messageDigest.update(getBytes(n.getNodeValue()));
                break;
            // Name plus sorted attributes only; the element's children count only when
            // processChildren is true.
            case Node.ELEMENT_NODE:
                messageDigest.update(getBytes(expandedName(n)));
                final DomElement e = (DomElement) n;
                updateWithAttributes(messageDigest, e);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                messageDigest.update(getBytes(n.getNodeName()));
                messageDigest.update(getBytes(n.getNodeValue()));
                break;
            case Node.DOCUMENT_TYPE_NODE:
                final DomDocumentType dt = (DomDocumentType) n;
                messageDigest.update(getBytes(dt.getNodeName()));
                final String publicId = dt.getPublicId();
                if (publicId != null) {
                    messageDigest.update(getBytes(publicId));
                }
                final String systemId = dt.getSystemId();
                if (systemId != null) {
                    messageDigest.update(getBytes(systemId));
                }
                final DomSchemaDocument dtd = dt.getDtd();
                if (dtd != null) {
                    // The DTD node is hashed with its children and its 16-byte result is fed in as
                    // data.
                    messageDigest.update(digest(dtd, true));
                }
                break;
            case Node.ENTITY_REFERENCE_NODE:
                // Children are fed here regardless of processChildren; when it is true, the loop
                // below feeds them a second time.
                DomNode child = n.getFirstChild();
                messageDigest.update(getBytes(expandedName(n)));
                while (child != null) {
                    messageDigest.update(digest(child, true));
                    child = child.getNextSibling();
                }
                break;
        }

        if (processChildren) {
            DomNode child = n.getFirstChild();

            while (child != null) {
                messageDigest.update(digest(child, true));

                child = child.getNextSibling();
            }
        }

        // digest() also resets the object, and pushing it back makes it available to the next
        // call.
        final byte[] result = messageDigest.digest();
        pool.push(messageDigest);
        return result;
    }

    private MessageDigest getMessageDigest() {
        if (pool.isEmpty()) {
            try {
                // A new instance is created only when every pooled one is in use, as during
                // recursion.
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException nsae) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, nsae);
            }
        }

        final MessageDigest messageDigest = pool.pop();
        messageDigest.reset();
        return messageDigest;
    }

    private static byte[] getBytes(final String s) {
        try {
            // A fixed encoding keeps hashes independent of the platform default charset; every
            // Java platform supports UTF-16BE.
            return s.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Get the node name, prefixed by the namespace URI and '/' when the node has a namespace.
     *
     * @param n the node to get the name from
     */
    private static String expandedName(final org.w3c.dom.Node n) {
        final String localName = n.getNodeName();
        final String ns = n.getNamespaceURI();
        // An element b in namespace urn:x gives "urn:x/b"; without a namespace the plain node name
        // is used.
        return ns == null ? localName : ns + "/" + localName;
    }

    /**
     * Class which represents an attribute, maintaining both an expanded name, and a value.
     */
    private static final class AttributeEntry {
        final String expandedName;
        final String value;
        /**
         * Set after construction and may be null, in which case only name and value are hashed.
         */
        String rawValue;

        AttributeEntry(final String name, final String value) {
            expandedName = name;
            this.value = value;
        }
    }

    private void updateWithAttributes(final MessageDigest messageDigest, final DomElement e) {
        DomAttr next;
        final ArrayList<AttributeEntry> attributes = new ArrayList<AttributeEntry>();

        next = e.getFirstAttr();

        while (next != null) {
            AttributeEntry an = new AttributeEntry(expandedName(next), next.getValue());
            an.rawValue = next.getRawValue();
            attributes.add(an);
            next = next.getNextAttr();
        }

        // Sorting by expanded name makes the hash independent of attribute order: attributes b
        // then a hash the same as a then b.
        Collections.sort(attributes, new Comparator<AttributeEntry>() {
            @Override
            public int compare(AttributeEntry o1, AttributeEntry o2) {
                return o1.expandedName.compareTo(o2.expandedName);
            }
        });

        for (AttributeEntry attribute : attributes) {
            messageDigest.update(getBytes(attribute.expandedName));

            messageDigest.update(getBytes(attribute.value));
            if (attribute.rawValue != null) {
                messageDigest.update(getBytes(attribute.rawValue));
            }
        }
    }
}
