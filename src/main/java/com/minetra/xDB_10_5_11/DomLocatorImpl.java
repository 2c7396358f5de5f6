package com.minetra.xDB_10_5_11;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * A position of -1 means the value is unavailable.
 */
public class DomLocatorImpl
        implements DOMLocator {

    private String uri;
    private int lineNumber = -1;
    private int columnNumber = -1;
    private int offset = -1;
    private Node relatedNode;

    public DomLocatorImpl(String uri, int lineNumber, int columnNumber) {
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.uri = uri;
    }

    /**
     * A locator built from a node has no URI and keeps -1 for its line and column.
     */
    public DomLocatorImpl(Node node) {
        this.relatedNode = node;
    }

    /**
     * Replaces only the related node; the URI and positions stay as they were.
     */
    public void setNode(Node node) {
        this.relatedNode = node;
    }

    /**
     * The line number this locator is pointing to, or -1 if there is no
     * line number available.
     */
    @Override
    public int getLineNumber() {
        return this.lineNumber;
    }

    /**
     * The column number this locator is pointing to, or -1 if there is no
     * column number available.
     */
    @Override
    public int getColumnNumber() {
        return this.columnNumber;
    }

    /**
     * The byte offset into the input source this locator is pointing to or -1
     * if there is no byte offset available.
     */
    @Override
    public int getByteOffset() {
        // Always -1; this locator never records a byte offset.
        return -1;
    }

    /**
     * The UTF-16, as defined in [Unicode] and Amendment 1 of [ISO/IEC
     * 10646], offset into the input source this locator is pointing to or -1
     * if there is no UTF-16 offset available.
     */
    @Override
    public int getUtf16Offset() {
        // offset is never assigned after its initial -1, so this always returns -1.
        return this.offset;
    }

    /**
     * The node this locator is pointing to, or <code>null</code> if there
     * is none.
     */
    @Override
    public Node getRelatedNode() {
        return this.relatedNode;
    }

    /**
     * The URI this locator is pointing to, or <code>null</code> if there
     * is none.
     */
    @Override
    public String getUri() {
        return this.uri;
    }
}
