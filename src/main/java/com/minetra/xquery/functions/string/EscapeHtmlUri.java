/*
 * Percent-escapes a string for HTML URI attributes. Characters from 32 to 126 pass through
 * unchanged; every other code point is encoded as UTF-8, with each byte written as %XX in
 * upper-case hex. A null argument gives an empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.MinetraException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class EscapeHtmlUri extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3) };

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      String uri = args[0] == null?"":args[0].asString();
      StringBuilder result = new StringBuilder(uri.length());

      try {
         int n = uri.length();
         int codePoint;

         // The loop steps by code point rather than by char, with i advancing by
         // Character.charCount. A surrogate pair is therefore encoded as one four-byte UTF-8
         // sequence, not as two separate halves.
         for(int i = 0; i < n; i += Character.charCount(codePoint)) {
            codePoint = uri.codePointAt(i);
            // Space (32) and tilde (126) are kept as they are; tab (9) becomes %09 and é (233)
            // becomes %C3%A9.
            if(codePoint < 32 || codePoint > 126) {
               byte[] utf8bytes = (new String(Character.toChars(codePoint))).getBytes("UTF-8");

               for(byte b : utf8bytes) {
                  result.append('%');
                  // Masking with 255 maps negative bytes into 0-255, so byte -61 gives "c3" and
                  // not a sign-extended value.
                  String hex = Integer.toHexString(b & 255);
                  // Bytes below 16 produce a single hex digit, so a zero is padded in front: byte
                  // 9 gives "9", written as "09".
                  if(hex.length() < 2) {
                     result.append('0');
                  }
                  result.append(hex.toUpperCase(Locale.ENGLISH));
               }
            } else {
               result.append((char)codePoint);
            }
         }
      } catch (UnsupportedEncodingException ue) {
         // getBytes throws this only for an unknown charset name, and every Java platform is
         // required to support UTF-8.
         throw new MinetraException(2, ue, "UTF-8 unsupported");
      }

      return new XQueryStringValue(result.toString());
   }

   public boolean checkNargs(int argc) {
      return argc == 1;
   }

   public SequenceType getResultType() {
      return SequenceType.atomicSingleType((short) 318);
   }

   public SequenceType[] getTypes(int argc) {
      return SIGNATURE;
   }

   public boolean returnsEmptySequenceOnEmptySequenceArgument() {
      return false;
   }
}
