/*
 * Percent-encodes a URI part. ASCII letters and digits and the marks - _ . ! ~ * ' ( ) pass
 * through unchanged. Reserved characters are escaped only when the boolean argument is true. A '%'
 * followed by two letters or digits is kept as an existing escape, and every other character
 * becomes %XX UTF-8 bytes.
 */
package com.minetra.xquery.functions.string;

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
 * Implementation of the fn:escape-uri function
 */
public class EscapeUriFunction extends EagerArgsFunction {
	private final static SequenceType[] ARG_TYPES = {
			SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
			SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN)};

    @Override
    public boolean acceptsArgCount(int nargs) {
    	return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
		// An empty sequence yields the empty string.
		if (args[0] == null) {
			return new StringValue("");
		}
        StringBuilder result = new StringBuilder();
        String uriPart = args[0].asString();
        boolean escapeReserved = args[1].asBoolean();
        try {
	        for(int i = 0; i < uriPart.length(); i++) {
	            char c = uriPart.charAt(i);
	            if(c == '%') { // don't touch already escaped entities
	            	// i < length - 2 ensures two more chars follow. Any letters or digits are
	            	// accepted, so "%zz" is kept, while a trailing "%4" becomes "%254".
	            	if ((i < uriPart.length() - 2) && Character.isLetterOrDigit(uriPart.charAt(i+1)) && Character.isLetterOrDigit(uriPart.charAt(i+2))) {
	            		result.append(c);
	            	} else {
	            		result.append("%25");
	            	}
	            } else if( !(c < 128 && Character.isLetterOrDigit(c)) && //always ok
	            			// from the list of "mark characters" ! ' ( ) * - . _ ~
	            			(c != '-' && c != '_' && c != '.'
	            			&& c != '!' && c != '~' && c != '*' && c != '\''
	            			&& c != '(' && c != ')')) {
	            	// The reserved set is ; / ? : @ & = + $ , # [ ]; with escapeReserved false
	            	// these fall through to the plain append below.
	            	if (escapeReserved || /* interpret reserved characters, otherwise pass through */
	            			!(c == ';' || c == '/' || c == '?' || c == ':' || c == '@' || c == '&'
								|| c == '=' || c == '+' || c == '$' || c == ',' || c == '#'|| c == '['
								|| c == ']')) {
			            // Encodes one UTF-16 char, or a surrogate pair, at a time, producing %XX for
			            // each of its UTF-8 bytes.
			            int end = i + Character.charCount(uriPart.codePointAt(i));
			            // The substring covers exactly one code point. For example, U+20AC gives
			            // bytes E2 82 AC, written as "%E2%82%AC".
			            byte[] utf8bytes = uriPart.substring(i, end).getBytes("UTF-8");
			            // Setting i to end - 1 lets the loop's i++ step past the low surrogate of
			            // a pair.
			            i = end - 1;
			            for (byte b : utf8bytes) {
			            	result.append('%');
				        	// The mask maps the signed byte to 0 to 255, and a single hex digit is
				        	// padded with '0'.
				        	String hex = Integer.toHexString(b & 0xFF);
				        	if (hex.length() == 1) {
				        		result.append('0');
				        	}
				        	result.append(hex.toUpperCase(Locale.ENGLISH));
			            }
	            	} else {
			            result.append(c);
	            	}
	            } else {
			            result.append(c);
	            }
	        }
        } catch (UnsupportedEncodingException e) {
        	// UTF-8 is always available
        }
        return new StringValue(result.toString());
    }

	@Override
	public boolean shortCircuitsOnEmpty() {
		return false;
	}

	@Override
	public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
    	return ARG_TYPES;
    }
}
