package com.minetra.dom.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * Minetra-specific extensions of the DOM Level 3 LS parser.
 *
 */

public interface MinetraLSParserIf extends LSParser {

    /**
     * Returns an MinetraDocument for the specified input source.
     *
     * See: w3c.ls: LSParser.parse( input ), W3C documentation.
     *
     * @param input The input where the document is to be read from.
     * @return The parsed document.
     */
    public MinetraDocumentIf parse( LSInput input );

    /**
     * Returns an MinetraDocument for the specified URI.
     *
     * See: w3c.ls: LSParser.parseURI( uri ), W3C documentation.
     *
     * @param uri The location of the source input where the document
     *   is to be read from.
     * @return The parsed document.
     */
    public MinetraDocumentIf parseURI( String uri );

    /**
     * Parse an XML fragment from a resource and insert the content
     * relative to the context node.
     *
     * See: w3c.ls: LSParser.parseWithContext( input, contextArg, action ), W3C documentation.
     *
     * @param input The input where the XML fragment will be parsed from.
     * @param contextArg The node which will be the reference node.
     * @param action This parameter describes which action should be
     *   executed to insert the new node in the tree.
     * @return The new node that has been added to the tree.
     */
    public MinetraNodeIf parseWithContext( LSInput input, Node contextArg, short action );

    /**
     * Parse an XML fragment from a resource and insert the content into
     * the specified document.
     *
     * @param input The input where the XML fragment will be parsed from.
     * @param doc The target document into which the content of the
     * parsed input will be stored.
     * @return The node that has been added to the document.
     */
    public MinetraNodeIf parseIntoDocument( LSInput input, Document doc );
}
