/*
 * Provides a CDATA section whose text is stored deflated, and creates it only when compression
 * makes the text smaller. Reading, substring extraction, content replacement and (de)serialization
 * all pass this node, as a CompressedNode, to the static helpers of CompressedText. It therefore
 * shares their storage layout: a chain of external pages plus an inline tail.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CompressedCdataSection 
    extends PageSlotNode 
    implements CompressedNode {

    CompressedCdataSection(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Passing true to deflateText makes it return null when compression gains nothing, and the
     * section is then created as plain CDATA instead.
     */
    static DomCdataSection createCompressedCdata(DomDocument document, String content) {
    	ByteBuffer comprData = CompressedText.deflateText(content, true);
        if (comprData == null) {
            return NodeHandle.createPlainCdata(document, content);
        }
        else {
            CompressedCdataSection comprCDATA = createNode(document, 2, 14);
            CompressedText.storeCompressed(comprData, comprCDATA);
            return comprCDATA;
        }
	}    

    static DomCdataSection createCompressedCdataFromChars(DomDocument document, char[] content, int len) {
    	return createCompressedCdata(document, new String(content, 0, len));
	}    

	@Override
	DomText createTextNode(DomDocument document, String value, DomText.CompressAction choice) {
        if(choice == DomText.CompressAction.PLAIN) {
            return NodeHandle.createPlainCdata(document, value);
        } else {
            return document.createCompressedCDATASection(value);
        }
    }

    @Override
    public String getContent() {
        return CompressedText.inflateText(this);
    }

    @Override
    String substring(int offset, int length) {
    	return CompressedText.decodeRange(this, offset, length);
    }



    @Override
    public void setContent(String value) {
    	CompressedText.compressInto(value, this);
    }
    
    @Override
    public void serializePostProcess(DataStreamWriter serializer) throws IOException {
        CompressedText.serializeCompressed(serializer, this);
    }

    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        CompressedText.deserializeCompressed(deserializer, this);
    }

	/**
	 * Only corruption of the compressed text is handled, by overwriting the first page id with -1;
	 * every other corruption type is ignored.
	 */
	@Override
	public void onSegmentCorruption(Segment.SegmentCorruptionType corruptionType) {
		if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_COMPRESSED_TEXT)
			setFirstPageId(-1);
	}

}
