/*
 * Represents a DOM comment node stored in a page slot, whose data serves as its text and debug
 * output. Copying creates a new comment with the same value in the target document.
 */
package com.minetra.dom;

import com.minetra.core.VersionContext;
import com.minetra.kernel.Page;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

public class CommentNode extends AbstractDomNode2
    implements Comment
{

    CommentNode(Page page, int slot) {
        super(page, slot);
    }

    CommentNode(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    static CommentNode newComment(DomDocument document, String content) {
        return createContentNode(document, 7, content);
    }

    /**
     * cloneInto uses this as well, so a clone is a new comment in the target document carrying the
     * same text.
     */
    public CommentNode copyTo(DomDocument document) {
        return document.newCommentNode(getNodeValue());
    }

    @Override
    public String asString() {
        return getData();
    }

    @Override
    public String getNodeName() {
        return "#comment";
    }

    @Override
    public short getNodeType() {
        return Node.COMMENT_NODE;
    }

    @Override
    public short getNodeCapabilities() {
        return 318;
    }

    @Override
    public short getSubtreeCapabilities() {
        return 318;
    }

    @Override
    public String getTextValue() {
        return getData();
    }

    @Override
    public String toDebugString() {
        String debugString = getData();
        // Long text is cut to its first 10 characters: "abcdefghijkl" prints as
        // <!--abcdefghij...-->.
        if (debugString.length() > 10)
            debugString = debugString.substring(0, 10) + "...";
        return "<!--"+ debugString +"-->";
    }

    @Override
    public DomNode cloneInto(DomDocument document) {
        return copyTo(document);
    }
}
