package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomElement;

import org.w3c.dom.Node;

/**
 * Selects element nodes. When a key is given, only elements whose XLink attribute with that local name has the given
 * value are selected; the remaining checks are left to the super class.
 */
public class XLinkElementFilter extends RangePathExpr<DomElement> {
    final private String key;
    final private String value;

    /**
     * With no key, every element node goes straight to the superclass test.
     */
    public XLinkElementFilter() {
        this(null, null);
    }

    // key or value might be null
    public XLinkElementFilter(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean test(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            final DomElement enode = (DomElement)node;
            if (key != null) {
                // key is a local name within the XLink namespace.
                final String nodeValue = enode.getAttributeNS("http://www.w3.org/1999/xlink", key);
                if (!nodeValue.equals(value)) {
                    // The key's expected value was not found on this node
                    return false;
                }
            }
            return super.test(node);
        }
        // Non-element nodes never reach the superclass test.
        return false;
    }

    @Override
    public void process(Node node) {
        // The cast only holds for nodes that passed test, which admits element nodes alone.
        addElement((DomElement)node);
    }
}
