/*
 * Models an XML comment node on top of its stored form: it reports the name "#comment", the DOM
 * type COMMENT_NODE and the XQuery string type, and every text accessor reads the stored content
 * through getData.
 */
package com.minetra.dom;

import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

public class DomComment extends DomCommentStore implements Comment {

	DomComment(Page page, int eid) {
		super(page, eid);
	}

	static DomComment createComment(DomDocument document, String content) {
		return createDomComment(document, 7, content);
	}

	public DomComment createCopy(DomDocument document) {
		return document.createComment(getNodeValue());
	}

	public String asString() {
		return getData();
	}

	////////////
	// interface DomNode
	////////////

	public String getNodeName() {
		return "#comment";
	}

	public short getNodeType() {
		return Node.COMMENT_NODE;
	}

	public short getBaseType() {
		return MinetraXQueryValueIf.STRING;
	}

	public short getActualType() {
		return MinetraXQueryValueIf.STRING;
	}

	////////////
	// interface TextNodeIf (schema implementation)
	////////////
	public String getTextValue() {
		return getData();
	}

	////////////
	// interface InternalNodeIf
	////////////

	public String debugString() {
		String s = getData();
		// Longer texts are cut for display, so a 15-character comment shows its first 10
		// characters followed by "..." inside the comment markers.
		if (s.length() > 10) {
			s = s.substring(0,10) + "...";
		}
		return "<!--" + s + "-->";
	}
}
