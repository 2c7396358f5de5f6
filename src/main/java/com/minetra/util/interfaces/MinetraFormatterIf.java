package com.minetra.util.interfaces;

import java.io.OutputStream;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Formats XSL-FO (directly, or as the result of an XSL transformation) as PDF.
 */
public interface MinetraFormatterIf {

    /**
     * Writes the PDF of an XSL-FO node to a stream.
     */
    public void formatAsPDFToStream(Node foSource, OutputStream os);

    /**
     * Transforms a node with a stylesheet into XSL-FO and writes its PDF to a stream.
     */
    public void formatAsPDFToStream(Node xmlSource, Document xslSource, OutputStream outputStream);

    /**
     * Returns the PDF of an XSL-FO document as a string.
     */
    @Deprecated
    public String formatAsPDF(Document foSource);

    /**
     * Transforms a document with a stylesheet into XSL-FO and returns its PDF as a string.
     */
    @Deprecated
    public String formatAsPDF(DOMImplementation docCreator, Document xmlSource, Document xslSource);

    /**
     * Transforms a node with a stylesheet into XSL-FO and writes its PDF to a stream.
     */
    @Deprecated
    public void formatAsPDFToStream(DOMImplementation docCreator, Node xmlSource, Document xslSource, OutputStream outputStream);
}
