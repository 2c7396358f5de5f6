/*
 * Represents an ordinary text node held in a page slot, created from a string or a character
 * buffer through the create method with the text content. When text has to be rebuilt, it yields a
 * compressed text node or a plain document text node, according to the requested action.
 */
package com.minetra.dom;

/**
 * A text node.
 */
public class TextNode extends AbstractTextNode {

    TextNode(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    TextNode(com.minetra.kernel.Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    static TextNode createText(DomDocument document, String content) {
        return create(document, 1, true, content);
    }

    static TextNode createTextFromChars(DomDocument document, char[] content, int len) {
        return createText(document, new String(content, 0, len));
    }

    @Override
    DomText newTextNode(DomDocument document, String value, DomText.CompressAction choice) {
        if (choice == DomText.CompressAction.COMPRESS) {
            return CompressedTextFactory.createCompressedText(document, value);
        } else {
            return document.createPlainText(value);
        }
    }

}
