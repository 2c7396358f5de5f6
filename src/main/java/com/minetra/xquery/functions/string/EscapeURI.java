/*
 * Percent-encodes a string for use in a URI in one pass over its chars. ASCII letters and digits
 * and the marks - _ . ! ~ * ' ( ) are copied as they are. A '%' is kept only when it looks like an
 * existing escape, and reserved characters are kept only when the boolean second argument is
 * false. Everything else is written as its UTF-8 bytes in uppercase hexadecimal. Exactly two
 * arguments are accepted.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class EscapeURI extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 301) };

   public boolean checkNargs(int nargs) {
      return nargs == 2;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      // An empty argument yields the empty string.
      if(args[0] == null) {
         return new XQueryStringValue("");
      } else {
         StringBuilder result = new StringBuilder();
         String uriPart = args[0].asString();
         // This flag decides whether reserved characters are escaped; when it is true they are
         // escaped like any other char outside the unreserved set.
         boolean escapeReserved = args[1].asBoolean();

         try {
            for(int i = 0; i < uriPart.length(); ++i) {
               char c = uriPart.charAt(i);
               // 37 is '%'. It is copied only when two letters or digits follow, as in an existing
               // escape such as %2F.
               if(c == 37) {
                  // The bound keeps i + 2 inside the string: in "a%2F" (length 4), i = 1 passes
                  // the test, while in "a%2" it fails and the output becomes "a%252".
                  if(i < uriPart.length() - 2 && Character.isLetterOrDigit(uriPart.charAt(i + 1)) && Character.isLetterOrDigit(uriPart.charAt(i + 2))) {
                     result.append(c);
                  } else {
                     result.append("%25");
                  }
               } else if(!(c < 128 && Character.isLetterOrDigit(c)) && c != 45 && c != 95 && c != 46 && c != 33 && c != 126 && c != 42 && c != 39 && c != 40 && c != 41) {
                  // With escapeReserved false, the reserved characters ; / ? : @ & = + $ , # [ ]
                  // pass through.
                  if(!escapeReserved && (c == 59 || c == 47 || c == 63 || c == 58 || c == 64 || c == 38 || c == 61 || c == 43 || c == 36 || c == 44 || c == 35 || c == 91 || c == 93)) {
                     result.append(c);
                  } else {
                     // Each char, or surrogate pair, is encoded on its own and may give several
                     // escapes: space gives %20 and '€' gives %E2%82%AC.
                     int end = i + Character.charCount(uriPart.codePointAt(i));
                     byte[] utf8bytes = uriPart.substring(i, end).getBytes("UTF-8");
                     // Setting i to end - 1 lets the loop's ++i step past a low surrogate, so a
                     // pair is not encoded a second time.
                     i = end - 1;

                     for(byte b : utf8bytes) {
                        result.append('%');
                        String hex = Integer.toHexString(b & 255);
                        // Bytes below 16 give a single hex digit, so a newline (10) gives "a" and
                        // is padded to %0A.
                        if(hex.length() == 1) {
                           result.append('0');
                        }
                        result.append(hex.toUpperCase(Locale.ENGLISH));
                     }
                  }
               } else {
                  // Unreserved ASCII letters, digits and marks need no escape.
                  result.append(c);
               }
            }
         } catch (UnsupportedEncodingException ue) {
            ;
         }

         return new XQueryStringValue(result.toString());
      }
   }

   public boolean returnsEmptySequenceOnEmptySequenceArgument() {
      return false;
   }

   public SequenceType getResultType() {
      return SequenceType.atomicSingleType((short) 318);
   }

   public SequenceType[] getTypes(int argc) {
      return SIGNATURE;
   }
}
