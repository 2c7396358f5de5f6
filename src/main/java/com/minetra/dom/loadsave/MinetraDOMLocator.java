/*
 * Records where a DOM error happened, either as a URI with line and column or as a node, which
 * setNode can also fill in later. The node constructor leaves line and column at -1 and the URI
 * null, and getByteOffset always gives -1.
 */
package com.minetra.dom.loadsave;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class MinetraDOMLocator implements DOMLocator {
    private int   lineNumber   = -1;
    private int   columnNumber = -1;
    private int   offset = -1; //currently not implemented
    private Node  node;
    private String uri;

    public MinetraDOMLocator(String uri, int lineNumber, int columnNumber) {
        this.lineNumber   = lineNumber;
        this.columnNumber = columnNumber;
        this.uri          = uri;
    }

    public MinetraDOMLocator(Node node) {
        this.node = node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getByteOffset() {
        return -1;
    }

    public int getUtf16Offset() {
        return offset;
    }

    public Node getRelatedNode() {
        return node;
    }

    public String getUri() {
        return uri;
    }
}
