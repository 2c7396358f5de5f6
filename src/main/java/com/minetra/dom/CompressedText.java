/*
 * Stores text as deflate-compressed CESU-8 bytes, split between a chain of external pages and a
 * node's inline area, and rebuilds it on demand. deflateText encodes and compresses a string, and
 * storeCompressed lays the bytes out, filling or reusing chain pages until the remainder fits
 * inline. readCompressedBytes reassembles them in the same order, pages first and inline tail
 * last, for full inflation or serialization. decodeRange instead streams through Decoder,
 * inflating and decoding one buffer at a time, so a substring consumes input only up to its end.
 * The helpers are static and take a CompressedNode, so the CDATA node class uses them too.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressedText
    extends AbstractDomNode
    implements CompressedNode {

    CompressedText(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Compresses with checkMinimal set, so text that deflate cannot shrink below its UTF-8 size
     * comes back null and is stored as a plain text node.
     */
    static DomText createCompressedText(DomDocument document, String content) {
    	ByteBuffer comprData = deflateText(content, true);
        if (comprData == null) { 
            return QueueSegment.createPlainText(document, content);
        }
        else {
            CompressedText comprText = createNode(document, 2, 13, true);
            storeCompressed(comprData, comprText);
            return comprText;
        }
	}
    
    static DomText createCompressedTextFromChars(DomDocument document, char[] content, int len) {
    	return createCompressedText(document, new String(content, 0, len));
	}    

    @Override
    DomText createTextNode(DomDocument document, String value, DomText.CompressAction choice) {
        if(choice == DomText.CompressAction.PLAIN) {
            return QueueSegment.createPlainText(document, value);
        } else {
            return document.createCompressedTextNode(value);
        }
    }

    @Override
    public String getContent() {
        return inflateText(this);
    }

    @Override
    String substring(int offset, int length) {
    	return decodeRange(this, offset, length);
    }

    
    @Override
    public void setContent(String value) {
    	compressInto(value, this);
    }
    @Override
    public void serializePostProcess(DataStreamWriter serializer) throws IOException {
        serializeCompressed(serializer, this);
    }

    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        deserializeCompressed(deserializer, this);
    }
    
    static String inflateText(CompressedNode compressedNode) {
        return inflateToString(readCompressedBytes(compressedNode));
    }

    /**
     * Unlike creation, this skips the minimal check, so deflateText never returns null here and
     * the node keeps compressed storage even when the result is larger than the text.
     */
    static void compressInto(String content, CompressedNode compressedNode) {
        ByteBuffer data = deflateText(content, false);
        storeCompressed(data, compressedNode);
    }


    /**
     * Walks the page chain twice: first it sums each page's payload length (an int at offset 27,
     * with the next page id as a long at 37 and 0 ending the chain) to size the result exactly,
     * then it copies each payload from offset 44.
     */
    private static byte[] readCompressedBytes(CompressedNode compressedNode) {
        // the external pages come first, the inline part is appended last
        long compressedBytesId = compressedNode.getFirstPageId();
        long pageId = compressedBytesId;
        Session session = compressedNode.getSession();
        int blobLen = compressedNode.getInlineLength();
        int size = blobLen;
        while (pageId != 0) {
            Page page = session.getPage(pageId);
            byte[] data = page.getDataReadOnly();
            int length = Page.readInt(data, 27);
            size += length;
            pageId = Page.readLong(data, 37);
        }
        byte[] buf = new byte[size];
        int pos = 0;
        pageId = compressedBytesId;
        while (pageId != 0) {
            Page page = session.getPage(pageId);
            byte[] data = page.getDataReadOnly();
            int length = Page.readInt(data, 27);
			System.arraycopy(data, 44, buf, pos, length);
            pos += length;
            pageId = Page.readLong(data, 37);
        }
        // The inline bytes land after all page payloads, at the position the copy loop reached.
        compressedNode.readInline(0, buf, pos, blobLen);
        return buf;
    }

    static void storeCompressed(ByteBuffer data, CompressedNode compressedNode) {
        // whatever does not fit inline goes to a chain of external pages
        data.rewind();
        // The inline budget is the capacity plus the bytes already held inline, less 64. For
        // example, capacity 100 with 20 bytes inline gives 56, while a result of 0 or less sends
        // every byte to pages.
        int blobMaxSize = Math.max(0, compressedNode.getInlineCapacity() + compressedNode.getInlineLength() - 64);
        long compressedBytesId = compressedNode.getFirstPageId();
        Session session = compressedNode.getSession();
        long ownerId = compressedNode.getOwnerId();
        Page prevpage = null;
        long mainPartId = compressedBytesId;
        // Each pass fills one page with as much as it holds, reusing the existing chain first. For
        // example, 2500 bytes with a budget of 100 and pages carrying 1000 payload bytes fill
        // three pages with 1000, 1000 and 500 bytes and leave the inline part empty, because the
        // last page takes the whole remainder.
        while (data.remaining() > blobMaxSize) {
            Page page;
            // A zero id means the old chain is used up or never existed; the first new page
            // becomes the chain head, and later ones are linked from the previous page's next
            // field.
            if (compressedBytesId == 0) {
                page = allocateBigStringPage(session, ownerId);
                if (prevpage == null)
                    mainPartId = page.getPageId();
                else
                    Page.writeLong(prevpage.getDataReadWrite(), 37, page.getPageId());
            } else {
                page = session.getPage(compressedBytesId);
            }
            byte[] dataPageData = page.getDataReadWrite();
            int copyLen = Math.min(data.remaining(), dataPageData.length - 44);
			Page.writeInt(dataPageData, 27, copyLen);
            data.get(dataPageData, 44, copyLen);
            // Follows the old link so the next pass reuses the next existing page; the link is
            // overwritten below if the chain ends here.
            compressedBytesId = Page.readLong(dataPageData, 37);
            prevpage = page;
        }
        // Cuts the chain after the last page written, so readers stop there even if older pages
        // followed.
        if (prevpage != null)
            Page.writeLong(prevpage.getDataReadWrite(), 37, 0L);
        // Pages left over from a longer previous chain are released.
        if (compressedBytesId != 0)
            deleteBigString(session, ownerId, compressedBytesId);
        // When everything fits inline no page was written, so the node records no chain; any old
        // chain was already deleted above.
        if (data.limit() <= blobMaxSize)
            mainPartId = 0;
        compressedNode.setFirstPageId(mainPartId);
        int blobLen = data.remaining();
        byte[] blob = new byte[blobLen];
        data.get(blob);
        // The remaining bytes, possibly none, become the inline tail.
        compressedNode.writeInline(blob, 0, blobLen);
    }

    /**
     * Deflates in 1024-byte steps into a buffer that doubles on demand; one doubling always
     * suffices, since each step yields at most 1024 bytes and the buffer never shrinks below that.
     * Without a null return, the buffer is wrapped from position 0 to the compressed length.
     */
    static ByteBuffer deflateText(String data, boolean checkMinimal) {
        byte[] input = encodeUtf8(data);
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();
        byte[] output = new byte[1024];
        byte[] compressedData = new byte[1024]; // initial result size 1024
        int compressedDataLen = 0;
        while (!compresser.finished()) {
            int outputLen = compresser.deflate(output);
            if (compressedDataLen + outputLen > compressedData.length) {
                // must grow
                byte[] newCompressedData = new byte[compressedData.length * 2];
                System.arraycopy(compressedData, 0, newCompressedData, 0, compressedDataLen);
                compressedData = newCompressedData;
            }
            System.arraycopy(output, 0, compressedData, compressedDataLen, outputLen);
            compressedDataLen += outputLen;
        }
        compresser.end();
        // don't bother if there is no gain
        if (checkMinimal && compressedDataLen >= input.length)
            return null;
        else
            return ByteBuffer.wrap(compressedData, 0, compressedDataLen);
    }

    /**
     * Encodes each char on its own into one to three bytes, so a surrogate pair becomes two
     * three-byte sequences, the CESU-8 form both decoders here read. For example 'é' (0xE9) gives
     * 0xC3 0xA9.
     */
    private static byte[] encodeUtf8(String data) {
        int len = data.length();
        ByteArrayOutputStream stream = new ByteArrayOutputStream(len);
        for (int i = 0; i < len; i++) {
            int c = data.charAt(i);
            if (c < 0x80) {
                stream.write(c);
            } else if (c < 0x800) {
                stream.write(c >>> 6 | 0xC0);
                stream.write(c & 0x3F | 0x80);
            } else {
                stream.write(c >>> 12 | 0xE0);
                stream.write(c >>> 6 & 0x3F | 0x80);
                stream.write(c & 0x3F | 0x80);
            }
        }
        byte[] input = stream.toByteArray();
        return input;
    }

    /**
     * Inflates the whole array in 1024-byte steps, doubling the result buffer as needed, then
     * decodes it with the same CESU-8 charset Decoder uses.
     */
    private static String inflateToString(byte[] data) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        byte[] output = new byte[1024];
        byte[] uncompressedData = new byte[1024]; // initial result size 1024
        int uncompressedDataLen = 0;
        while (!decompresser.finished()) {
            int outputLen;
            try {
                outputLen = decompresser.inflate(output);
            } catch (DataFormatException e) {
                // corrupt data
            	throw new MinetraException(2, e, "Incorrect compressed data");
			}
            if (outputLen > uncompressedData.length - uncompressedDataLen) {
                // must grow
                byte[] newUncompressedData = new byte[uncompressedData.length * 2];
                System.arraycopy(uncompressedData, 0, newUncompressedData, 0, uncompressedDataLen);
                uncompressedData = newUncompressedData;
            }
            System.arraycopy(output, 0, uncompressedData, uncompressedDataLen, outputLen);
            uncompressedDataLen += outputLen;
        }
        decompresser.end();
        return new String(uncompressedData, 0, uncompressedDataLen, Decoder.cesu8);
    }

    /**
     * Writes the length and then the concatenated page and inline bytes, so the stream keeps no
     * trace of how they were split.
     */
    static void serializeCompressed(DataStreamWriter serializer, CompressedNode compressedNode) throws IOException {
            byte[] compressedText = readCompressedBytes(compressedNode);
            serializer.writeInt(compressedText.length);
            serializer.writeBytes(compressedText, 0, compressedText.length);
   }

    /**
     * Reads back what serializeCompressed wrote; readFully fails rather than accepting a short
     * read, and the stream is closed even on error. storeCompressed then splits the bytes again
     * for this node's own inline capacity and existing chain.
     */
    static void deserializeCompressed(Deserializer deserializer, CompressedNode compressedNode) throws IOException {
        int comprDataLen = deserializer.readInt();
        InputStream comprDataStream = deserializer.readInputStream(comprDataLen);
        byte[] comprData = new byte[comprDataLen];
        // read data
        DataInputStream dataInputStream = new DataInputStream(comprDataStream);
        try {
            dataInputStream.readFully(comprData);
        } finally {
            dataInputStream.close();
        }
        storeCompressed(ByteBuffer.wrap(comprData), compressedNode);
    }
    
    /**
     * First fills the buffer up to resultOffset and discards those chars, then reuses it from
     * position 0 up to resultLength. For offset 5 and length 3, capacity is 5: chars 0-4 are
     * decoded and dropped, then chars 5-7 fill positions 0-2 and are returned.
     */
    static String decodeRange(CompressedNode node, int resultOffset, int resultLength) {
    	Decoder decoder = new Decoder(node);
    	CharBuffer outbuf = CharBuffer.allocate(Math.max(resultOffset, resultLength));
    	outbuf.limit(resultOffset); // skip the offset
    	for(;;)
    		if(outbuf.hasRemaining()) {
    			if(decoder.decodeChunk(outbuf))
    				return null; // end of data before offset reached
    		} else
    			break;
    	// Rewinding reuses the same buffer, so the skipped chars are overwritten in place.
    	outbuf.rewind();
    	outbuf.limit(resultLength);
    	for(;outbuf.hasRemaining();)
    		if(decoder.decodeChunk(outbuf))
    			break; // end of data reached before resultLength
    	// The flip sets the limit to the chars actually decoded, which may be fewer than
    	// resultLength.
    	outbuf.flip();
    	return outbuf.toString();
    }

    /**
     * Inflates and CESU-8 decodes one chunk at a time, reading pages in chain order and the inline
     * tail last. state: 0 reading pages, 1 tail handed to the inflater, 2 all input inflated and
     * the decoder told so, 3 flushing.
     */
    private final static class Decoder {
    	/**
    	 * Shared with inflateToString, so both decoding paths read the encoding that encodeUtf8
    	 * produces.
    	 */
    	private final static Charset cesu8 = Charset.forName("CESU-8");
    	private final CompressedNode node;
    	private final Inflater inflater;
    	private final CharsetDecoder charDecoder;
    	/**
    	 * Serves as inflate output and decoder input at once. After inflateChunk it is in read
    	 * mode up to the last inflated byte, and compact moves unread bytes, such as a partial
    	 * multi-byte sequence, to the front before the next inflate appends.
    	 */
    	private final ByteBuffer inBuffer;
    	private long nextPageId;
    	private int state;
    	private Decoder(CompressedNode node) {
    		this.inflater = new Inflater();
    		this.charDecoder = cesu8.newDecoder();
    		this.inBuffer = ByteBuffer.allocate(1024);
    		this.node = node;
    		this.nextPageId = node.getFirstPageId();
    		// Primes the buffer so the first decodeChunk has bytes to read.
    		inflateChunk();
    	}
    	/**
    	 * Returns true only when the flush in state 3 completes, meaning the text is used up. A
    	 * full outbuf (overflow) returns false, and the caller stops on hasRemaining.
    	 */
    	private boolean decodeChunk(CharBuffer outbuf) {
    		CoderResult coderResult;
    		switch(state) {
    		case 0: case 1: 
    			coderResult = charDecoder.decode(inBuffer, outbuf, false);
    			break;
    		case 2: // end of input
    			coderResult = charDecoder.decode(inBuffer, outbuf, true);
    			break;
    		case 3: // flushing
    			coderResult = charDecoder.flush(outbuf);
    			break;
    		default:
    			throw new MinetraException(2, "Illegal decoding state "+state);
    		}
			// Malformed CESU-8 is reported with the same error as corrupt deflate data.
			if(coderResult.isError()) {
    			try {
					coderResult.throwException();
				} catch (CharacterCodingException e) {
					throw new MinetraException(2, e, "Incorrect compressed data");
				}
    		}
			// Underflow means the decoder wants more bytes: states 0 and 1 refill the buffer,
			// state 2 moves on to flushing, and a flush that underflows ends the text.
			if(coderResult.isUnderflow()) {
				switch(state) {
		    	case 0: case 1:
		    		inBuffer.compact();
		    		inflateChunk();
		    		break;
		    	case 2:
		    		state = 3;
		    		break;
		    	case 3:
		    		return true;
		    	default:
		    		throw new MinetraException(2, "Illegal decoding state "+state);
		    	}
			}
			return false;
    	}
    	/**
    	 * When the inflater has consumed its input, the next page or the inline tail is loaded. If
    	 * the tail was already given, all input is spent, so it moves to state 2 and flips,
    	 * leaving only the bytes kept by compact for the final decode.
    	 */
    	private void inflateChunk() {
    		if(inflater.needsInput()) {
    			if(state == 1) {
    				state = 2;
    				inBuffer.flip();
    				return;
    			}
    			loadNextInput();
    		}
    		try {
    			// Inflates into the free space after the unread bytes, then returns the buffer to
    			// read mode covering both. For example, 2 carried bytes plus 500 inflated give
    			// position 0 and limit 502.
    			int position = inBuffer.position();
    			int read = inflater.inflate(inBuffer.array(), position, inBuffer.remaining());
    			inBuffer.rewind();
    			inBuffer.limit(position + read);
    		} catch(DataFormatException e) {
    			throw new MinetraException(2, e, "Incorrect compressed data");
    		}
    	}
    	/**
    	 * Feeds pages in chain order, passing each payload straight from the page array. Once the
    	 * id is 0 it feeds the inline tail and sets state 1, so the next empty input ends the
    	 * stream.
    	 */
    	private void loadNextInput() {
    		if(nextPageId == 0) {
    			int length = node.getInlineLength();
    			byte[] tailBuf = new byte[length];
    			node.readInline(0, tailBuf, 0, length);
    			inflater.setInput(tailBuf);
    			state = 1;
    		} else {
    			Page page = node.getSession().getPage(nextPageId);
    			byte[] pageBytes = page.getDataReadOnly();
    			int length = Page.readInt(pageBytes, 27);
    			inflater.setInput(pageBytes, 44, length);
    			nextPageId = Page.readLong(pageBytes, 37);
    		}
    	}
    }
}
