/*
 * Stores a CDATA section as Deflate-compressed bytes and hands compression, storage and decoding
 * to the static helpers of DomCompressedText, which split those bytes between a chain of pages and
 * a tail kept in the node. Creation falls back to an uncompressed section when compressing would
 * not save space.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DomCompressedCDATASection extends DomCompressedCDATASectionStore implements DomCompressedTextNodeIf {

	DomCompressedCDATASection(Page page, int eid) {
		super(page, eid);
	}

	static DomCDATASection createCompressedCDATASection(DomDocument document, String content) {
		ByteBuffer pair = DomCompressedText.compressData(content, true);
		// compressData returns null when the deflated bytes are not fewer than the UTF-8 input, as
		// happens with short strings, so a regular section is stored instead.
		if (pair == null) {
			return DomRegularCDATASection.createRegularCDATASection(document, content);
		} else {
			DomCompressedCDATASection comprCDATA = createDomCompressedCDATASection(document, 2, 14);
			DomCompressedText.setCompressedContent(pair, comprCDATA);
			return comprCDATA;
		}
	}

	static DomCDATASection createCompressedCDATASection(DomDocument document, char[] chars, int len) {
		return createCompressedCDATASection(document, new String(chars, 0, len));
	}

	////////////
	// Overrides of DomCDATASectionStore
	////////////

	DomText createTextNode(DomDocument doc, String content, DomText.CompressAction action) {
		// Only PLAIN yields an uncompressed section; any other action asks the document for a
		// compressed one.
		if (action == DomText.CompressAction.PLAIN) {
			return DomRegularCDATASection.createRegularCDATASection(doc, content);
		} else {
			return doc.createCompressedCDATASection(content);
		}
	}

	////////////
	// overrides of DomNode
	////////////

	public String getContent() {
		return DomCompressedText.getContentInternal(this);
	}

	String getContentSubstring(int offset, int length) {
		return DomCompressedText.getContentSubstring(this, offset, length);
	}

	public void setContent(String value) {
		DomCompressedText.setContentInternal(value, this);
	}

	////////////
	// overrides of InternalNodeIf
	////////////

	public void serializePostProcess(DataStreamWriter s) throws IOException {
		DomCompressedText.serializePostProcessInternal(s, this);
	}

	public void deserializePostProcess(Deserializer d) throws IOException {
		DomCompressedText.deserializePostProcessInternal(d, this);
	}

	public void corruptNode(Segment.SegmentCorruptionType type) {
		// Other corruption types leave the node untouched.
		if (type == Segment.SegmentCorruptionType.CORRUPT_COMPRESSED_TEXT) {
			setCompressedContentMainPart(-1L);
		}
	}

}
