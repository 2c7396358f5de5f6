/*
 * Walks the string one code point at a time. Code points from 0x20 to 0x7E are copied unchanged,
 * and every other code point is written as its UTF-8 bytes in %XX form with uppercase hex digits.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Percent-encodes, as UTF-8, every character outside the printable ASCII range.
 */
public class EncodeForUriFunction extends EagerArgsFunction {
	private final static SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3)};

	@Override
	public XQueryValue evaluate(ExprInfo info, QueryContext2 context,	XQueryValue[] args) {
		// An empty sequence yields the empty string.
		String uri = (args[0] == null ? "" : args[0].asString());
		StringBuilder result = new StringBuilder(uri.length());
        try {
        	int n = uri.length();
        	int codePoint;

        	// Advances by charCount, so a surrogate pair is read and encoded as one code point.
        	for (int i1 = 0; i1 < n; i1 += Character.charCount(codePoint) ) {
        		codePoint = uri.codePointAt(i1);
        		if(codePoint >= 0x20 && codePoint <= 0x7e) { // printable ASCII, including space, passes through
        			result.append((char)codePoint);
        		} else {
			        // For example, U+00E9 encodes to bytes C3 A9, giving "%C3%A9".
			        byte[] utf8bytes = new String(Character.toChars(codePoint)).getBytes("UTF-8");
			        for (byte b : utf8bytes) {
			        	result.append('%');
			        	// Masking with 0xFF turns the signed byte into 0 to 255; without it, 0xC3
			        	// would be -61 and print as ffffffc3.
			        	String hex = Integer.toHexString(b & 0xFF);
			        	// Pads single-digit values, so a newline becomes "%0A" instead of "%A".
			        	if (hex.length() == 1) {
			        		result.append('0');
			        	}
			        	result.append(hex.toUpperCase(Locale.ENGLISH));
			        }
        		}
        	}
        } catch(UnsupportedEncodingException ue) {
        	throw new MinetraException(MinetraException.INTERNAL_ERROR, ue , "UTF-8 unsupported"); //should never happen theoretically
        }
        return new StringValue(result.toString());
	}

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return ARG_TYPES;
	}

	@Override
	public boolean shortCircuitsOnEmpty() {
		return false;
	}
}
