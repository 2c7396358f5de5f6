package com.minetra.util.interfaces;

import java.io.Writer;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Runs XSL transformations on nodes.
 */
public interface MinetraTransformerIf {

    /**
     * Transforms a node with a stylesheet into a new document made by docCreator.
     */
    public Document transformToDocument(DOMImplementation docCreator, Node xmlSource, Document xslSource);

    /**
     * Transforms a node with a stylesheet and writes the result to writer.
     */
    public void transformToStream(Node xmlSource, Document xslSource, Writer writer);

    /**
     * Transforms a node with a stylesheet and returns the result as a string.
     */
    public String transformToString(Node xmlSource, Document xslSource);
}
