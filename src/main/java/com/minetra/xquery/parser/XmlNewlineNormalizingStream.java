package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.ANTLRStringStream;

/**
 * Input stream that normalizes line-endings as per XML 1.0/1.1 spec.
 */
public class XmlNewlineNormalizingStream extends ANTLRStringStream {
	
	/**
	 * Builds the whole character array up front, so the stream never rereads input; the
	 * line-ending changes apply only to characters taken from input.
	 */
	public XmlNewlineNormalizingStream(String input, MinetraXQueryCompilerIf.XMLVersion versionHint) {
		final boolean xml11 = versionHint == MinetraXQueryCompilerIf.XMLVersion.XML11;
		// The output never grows: each character maps to at most one. A CR before LF (or, in XML
		// 1.1, before 0x85) is dropped, so n may end below the array length.
		data = new char[input.length()];
		
		int dataIndex = 0;
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			switch (ch) {
			case 0x0D: 
				if (i + 1 < input.length() && (input.charAt(i+1) == 0x0A || (xml11 && input.charAt(i+1) == 0x85))) {
					continue; // skip the CR of a CR LF pair
				}
				ch = 0x0A;  // replace a CR on its own
				break;
			case 0x85: 
			case 0x2028:
				// only in XML 1.1
				if (xml11) { ch = 0x0A; } 
			}
			data[dataIndex++] = ch;
		}
		n = dataIndex;
	}
}
