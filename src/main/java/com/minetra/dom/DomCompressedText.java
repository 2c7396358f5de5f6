package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.kernel.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DomCompressedText extends DomCompressedTextStore implements DomCompressedTextNodeIf {

	/**
	 * These bytes are subtracted from the space the node tail can offer before content is placed
	 * there.
	 */
	private static final int OBJECT_OVERHEAD = 64;

	DomCompressedText(Page page, int eid) {
		super(page, eid);
	}

	static DomText createCompressedText(DomDocument document, String data) {
		ByteBuffer pair = compressData(data, true);
		if (pair == null) {
			return DomRegularText.createRegularText(document, data);
		} else {
			DomCompressedText comprText = createDomCompressedText(document, 2, 13, true);
			setCompressedContent(pair, comprText);
			return comprText;
		}
	}

	static DomText createCompressedText(DomDocument document, char[] data, int len) {
		String sdata = new String(data, 0, len);
		return createCompressedText(document, sdata);
	}

	////////////
	// Overrides of DomTextStore
	////////////

	DomText createTextNode(DomDocument doc, String content, DomText.CompressAction action) {
		if (action == DomText.CompressAction.PLAIN) {
			return DomRegularText.createRegularText(doc, content);
		} else {
			return doc.createCompressedTextNode(content);
		}
	}

	////////////
	// overrides of DomNode
	////////////

	public String getContent() {
		return getContentInternal(this);
	}

	String getContentSubstring(int offset, int length) {
		return getContentSubstring(this, offset, length);
	}

	public void setContent(String value) {
		setContentInternal(value, this);
	}

	////////////
	// overrides of InternalNodeIf
	////////////

	public void serializePostProcess(DataStreamWriter s) throws IOException {
		serializePostProcessInternal(s, this);
	}

	public void deserializePostProcess(Deserializer d) throws IOException {
		deserializePostProcessInternal(d, this);
	}

	/**
	 * As for compressed CDATA sections: only CORRUPT_COMPRESSED_TEXT changes the node, by setting
	 * the page reference of its compressed content to -1.
	 */
	public void corruptNode(Segment.SegmentCorruptionType type) {
		if (type == Segment.SegmentCorruptionType.CORRUPT_COMPRESSED_TEXT) {
			setCompressedContentMainPart(-1L);
		}
	}

	static String getContentInternal(DomCompressedTextNodeIf compressedNode) {
		byte[] comprData = getCompressedContent(compressedNode);
		return uncompressData(comprData);
	}

	static void setContentInternal(String sdata, DomCompressedTextNodeIf compressedNode) {
		ByteBuffer pair = compressData(sdata, false);
		setCompressedContent(pair, compressedNode);
	}

	/**
	 * Content is stored as a chain of pages followed by the node tail. Each page keeps its data
	 * length in 2 bytes at 27, the next page id in 7 bytes at 37, and data from 44. A page id of 0
	 * ends the chain.
	 */
	private static byte[] getCompressedContent(DomCompressedTextNodeIf compressedNode) {
		long pageId = compressedNode.getCompressedContentMainPart();
		Session session = compressedNode.getSession();

		int tailLen = compressedNode.getCompressedContentTail();
		int len = tailLen;
		long pageIdT = pageId;
		// The first pass only sums the lengths, so the result array is allocated once at its exact
		// size.
		while (pageIdT != 0) {
			Page pageT = session.getPage(pageIdT);
			byte[] pageDataT = pageT.getDataReadOnly();
			int pageLenT = Page.readUnsignedShort(pageDataT, 27);
			len += pageLenT;
			pageIdT = Page.unpack7(pageDataT, 37);
		}
		byte[] bytes = new byte[len];

		int pos = 0;
		while (pageId != 0) {
			Page page = session.getPage(pageId);
			byte[] data = page.getDataReadOnly();
			int pageLen = Page.readUnsignedShort(data, 27);
			System.arraycopy(data, 44, bytes, pos, pageLen);
			pos += pageLen;
			pageId = Page.unpack7(data, 37);
		}
		// The tail always holds the final bytes, so it is copied after all page data.
		compressedNode.getCompressedContentTail(0, bytes, pos, tailLen);

		return bytes;
	}

	static void setCompressedContent(ByteBuffer pair, DomCompressedTextNodeIf compressedNode) {
		pair.rewind();
		// The tail may use its current size plus its free space, minus the overhead, and never
		// less than 0. For example, 100 free plus 20 used gives 56.
		int maxFitLen = Math.max(0, compressedNode.getCompressedContentTailFreeSpace() + compressedNode.getCompressedContentTail() - OBJECT_OVERHEAD);
		int len;
		long pageId = compressedNode.getCompressedContentMainPart();

		Session session = compressedNode.getSession();
		long ownerId = compressedNode.getOwnerId();

		//From the beginning, remaining pages have to be either reused or deleted.
		Page prevpage = null;
		long first_pageId = pageId;  // remember first (but could be null)
		// Pages are filled from the front until the rest fits the tail. Existing chain pages are
		// reused in order, and new ones are linked on when the chain runs out.
		while (pair.remaining() > maxFitLen) {
			Page page;
			if (pageId == 0) {
				page = allocateBigStringPage(session, ownerId);
				if (prevpage == null) {
					first_pageId = page.getPageId();
				} else {
					Page.pack7(prevpage.getDataReadWrite(), 37, page.getPageId());
				}
			} else {
				page = session.getPage(pageId);
			}
			byte[] data = page.getDataReadWrite();
			len = Math.min(pair.remaining(), data.length - 44);
			Page.writeShort(data, 27, len);
			pair.get(data, 44, len);
			// Reading the link before moving on lets the next round reuse the old successor.
			pageId = Page.unpack7(data, 37);
			prevpage = page;
		}

		// This ends the chain at the last page written, detaching any old pages beyond it before
		// they are deleted.
		if (prevpage != null) Page.pack7(prevpage.getDataReadWrite(), 37, 0L);

		// delete remaining pages
		if (pageId != 0) {
			// These pages are left over from a longer previous value.
			deleteBigString(session, ownerId, pageId);
		}

		// If the loop never ran, first_pageId still names the old chain head, which was just
		// deleted.
		if (pair.limit() <= maxFitLen) first_pageId = 0; // all data fits in the tail

		compressedNode.setCompressedContentMainPart(first_pageId);
		len = pair.remaining();
		byte[] bytes = new byte[len];
		pair.get(bytes);
		// The rest goes into the tail, and it may be empty.
		compressedNode.setCompressedContentTail(bytes, 0, len);
	}

	public static byte[] getCompressedTextValue(DomCompressedTextNodeIf compressedNode) {
		return getCompressedContent(compressedNode);
	}

	/**
	 * Compresses the string; if lookAtResultSize is set and compression does not
	 * make the data smaller, null is returned.
	 */
	static ByteBuffer compressData(String sdata, boolean lookAtResultSize) {
		//Compress the bytes
		byte[] input = convertStringToByteArray(sdata);
		Deflater compresser = new Deflater();
		compresser.setInput(input);
		compresser.finish();
		byte[] output = new byte[1024];
		byte[] compressedData = new byte[1024];
		int compressedDataLen = 0;
		while (!compresser.finished()) {
			int outputLen = compresser.deflate(output);
			// outputLen is at most 1024 and the buffer is at least 1024, so a single doubling
			// always makes room.
			if (compressedDataLen + outputLen > compressedData.length) {
				byte[] newCompressedData = new byte[compressedData.length * 2];
				System.arraycopy(compressedData, 0, newCompressedData, 0, compressedDataLen);
				compressedData = newCompressedData;
			}
			System.arraycopy(output, 0, compressedData, compressedDataLen, outputLen);
			compressedDataLen += outputLen;
		}
		// end() releases the native zlib state, which is not freed otherwise until finalization.
		compresser.end();

		if (lookAtResultSize && compressedDataLen >= input.length) {
			return null;
		}

		return ByteBuffer.wrap(compressedData, 0, compressedDataLen);
	}

	/**
	 * This method converts a string to an utf8 byte array.
	 */
	private static byte[] convertStringToByteArray(String content) {
		// Each char is encoded on its own in 1 to 3 bytes, so a surrogate pair becomes two 3-byte
		// sequences. For example, 0xE9 becomes C3 A9.
		int len = content.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		for (int i = 0; i < len; i++) {
			int c = content.charAt(i);
			if (c < 0x80) {
				out.write(c);
			} else if (c < 0x0800) {
				out.write(c >>> 6 | 0xc0);
				out.write(c & 0x3f | 0x80);
			} else {
				out.write(c >>> 12 | 0xe0);
				out.write(c >>> 6 & 0x3f | 0x80);
				out.write(c & 0x3f | 0x80);
			}
		}
		return out.toByteArray();
	}

	private static String uncompressData(byte[] compressedData) {
		Inflater decompresser = new Inflater();
		decompresser.setInput(compressedData);
		byte[] output = new byte[1024];
		byte[] uncompressedData = new byte[1024];
		int uncompressedDataLen = 0;
		while (!decompresser.finished()) {
			int outputLen;
			try {
				outputLen = decompresser.inflate(output);
			} catch (DataFormatException e) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Incorrect compressed data");
			}
			// Same growth rule as compression: one doubling always fits a chunk of at most 1024
			// bytes.
			if (outputLen > uncompressedData.length - uncompressedDataLen) {
				byte[] newUncompressedData = new byte[uncompressedData.length * 2];
				System.arraycopy(uncompressedData, 0, newUncompressedData, 0, uncompressedDataLen);
				uncompressedData = newUncompressedData;
			}
			System.arraycopy(output, 0, uncompressedData, uncompressedDataLen, outputLen);
			uncompressedDataLen += outputLen;
		}
		decompresser.end();
		String ret;
		try {
			ret = new String(uncompressedData, 0, uncompressedDataLen, "CESU-8");
		} catch (UnsupportedEncodingException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "UTF-8 is not supported");
		}
		return ret;
	}

	/**
	 * Write the nodes using the special serialize method for compressed nodes.
	 */
	static void serializePostProcessInternal(DataStreamWriter s, DomCompressedTextNodeIf compressedNode) throws IOException {
		// The compressed bytes are written as they are, preceded by their length, and are never
		// inflated.
		byte[] comprData = getCompressedContent(compressedNode);
		s.writeInt(comprData.length);
		s.writeRawBytes(comprData, 0, comprData.length);
	}

	static void deserializePostProcessInternal(Deserializer d, DomCompressedTextNodeIf compressedNode) throws IOException {
		int comprDataLen = d.readInt();
		InputStream comprDataStream = d.readInputStream(comprDataLen);
		//Read the compressed data into a byte[]
		byte[] comprData = new byte[comprDataLen];
		DataInputStream dataInputStream = new DataInputStream(comprDataStream);
		try {
			dataInputStream.readFully(comprData);
		} finally {
			dataInputStream.close();
		}
		// The bytes are stored unchanged, and setCompressedContent splits them between pages and
		// tail.
		setCompressedContent(ByteBuffer.wrap(comprData), compressedNode);
	}

	/**
	 * Limits the decoder to the requested substring so that we don't have to decode
	 * the entire string between the desired substring and the beginning of the node.
	 */
	static String getContentSubstring(DomCompressedTextNodeIf node, int resultOffset, int resultLength) {
		// @todo see if we can reuse the inflater
		Decoder decoder = new Decoder(node);

		// decode enough bytes to satisfy the request
		CharBuffer outbuf = CharBuffer.allocate(Math.max(resultOffset, resultLength));
		// The first pass decodes resultOffset chars only to skip them. The buffer is sized to hold
		// either pass.
		outbuf.limit(resultOffset); // limit the buffer so that we can get the result using substring()
		while (outbuf.hasRemaining()) {

			// not allowed to continue (we've hit the end of the string before we've reached the offset)?
			if (decoder.nextChars(outbuf)) {
				// The data ended before the offset was reached, which substringData turns into
				// INDEX_SIZE_ERR.
				return null;
			}
		}

		// get the desired substring
		outbuf.rewind();
		// The buffer is reused from its start for the result. If the data ends early, a shorter
		// string comes back. For example, offset 3 and length 2 on "abcdefg" give "de".
		outbuf.limit(resultLength);
		while (outbuf.hasRemaining() && !decoder.nextChars(outbuf));
		outbuf.flip();
		return outbuf.toString();
	}


	/**
	 * A decoder that reads through the compressed data as it's needed.
	 */
	private static final class Decoder {
		private static final Charset UTF8 = Charset.forName("CESU-8");
		private final DomCompressedTextNodeIf node;
		private final Inflater inflater = new Inflater();
		private final CharsetDecoder decoder = UTF8.newDecoder();
		private final ByteBuffer inbuf = ByteBuffer.allocate(1024);
		private long pageId;
		/**
		 * 0 means inflating from pages, 1 the tail, which is the last input. 2 means the inflater
		 * is drained and the final decode is due, and 3 means flush.
		 */
		private int decodingState;

		private Decoder(DomCompressedTextNodeIf node) {
			this.node = node;
			pageId = node.getCompressedContentMainPart();
			// This fills inbuf with the first inflated bytes before any decode call.
			inflateNextBytes();
		}

		private boolean nextChars(CharBuffer outbuf) {
			// delegate the decoding to the CharsetDecoder; may throw internal errors
			final CoderResult coderResult;
			switch (decodingState) {
				case 0: // compressed data from pages which has already been inflated into the inbuf
				case 1: // compressed data from the node which has already been inflated into the inbuf
					// endOfInput is false while more bytes may follow, so a multibyte sequence
					// split between inflate chunks is kept for the next round.
					coderResult = decoder.decode(inbuf, outbuf, false);
					break;
				case 2: // final compressed data from the node which has already been inflated into the inbuf
					coderResult = decoder.decode(inbuf, outbuf, true);
					break;
				case 3: // nothing left to inflate from the node - flush the decoder
					coderResult = decoder.flush(outbuf);
					break;
				default:
					throw new MinetraException(MinetraException.INTERNAL_ERROR, "Illegal decoding state " + decodingState);
			}

			// handle errors
			if (coderResult.isError()) {
				try {
					coderResult.throwException();
				} catch (CharacterCodingException e) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Incorrect compressed data");
				}
			}

			// read more data
			if (coderResult.isUnderflow()) {
				switch (decodingState) {
					case 0: // compressed data from pages which has already been inflated into the inbuf
					case 1: // compressed data from the node which has already been inflated into the inbuf
						// compact moves any undecoded partial sequence to the front, so the new
						// inflated bytes are appended after it.
						inbuf.compact();
						inflateNextBytes();
						break;
					case 2: // final compressed data from the node which has already been inflated into the inbuf
						decodingState = 3;
						break;
					case 3: // nothing left to inflate from the node - end of the data
						return true;
					default:
						throw new MinetraException(MinetraException.INTERNAL_ERROR, "Illegal decoding state " + decodingState);
				}
			}
			return false;

		}

		private void inflateNextBytes() {
			if (inflater.needsInput()) {
				// The tail has been consumed, so no compressed input remains. The flip makes the
				// leftover bytes readable for the final decode.
				if (decodingState == 1) { // final compressed data from the node which has already been inflated into the inbuf
					decodingState = 2; // no more data - decode the last bits
					inbuf.flip();
					return;
				}

				// read compressed data from pages
				readDataFromNode();
			}

			// decompress compressed bytes
			try {
				// Inflation writes after any leftover bytes. rewind and limit then expose the
				// leftover and the new bytes together from position 0.
				int position = inbuf.position();
				int read = inflater.inflate(inbuf.array(), position, inbuf.remaining());
				inbuf.rewind();
				inbuf.limit(position + read);
			} catch (DataFormatException e) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Incorrect compressed data");
			}
		}

		private void readDataFromNode() {
			// Page id 0 means the chain is done, so the tail is the last input and the state moves
			// to 1.
			if (pageId == 0) {
				int length = node.getCompressedContentTail();
				byte[] tailBuf = new byte[length];
				node.getCompressedContentTail(0, tailBuf, 0, length);
				inflater.setInput(tailBuf);
				decodingState = 1;
			} else {
				Page page = node.getSession().getPage(pageId);
				byte[] data = page.getDataReadOnly();
				int length = Page.readUnsignedShort(data, 27);
				inflater.setInput(data, 44, length);
				pageId = Page.unpack7(data, 37);
			}
		}
	}
}
