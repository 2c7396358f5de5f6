/*
 * Builds a string from a sequence of integer code points, checking each one with Xerces
 * XMLChar.isValid. The work is deferred: callTyped only wraps the first argument's result in a
 * SimpleResult, and the input is drained and the string assembled when getValue runs. An empty
 * input sequence gives an empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import org.apache.xerces.util.XMLChar;

public class CodePointsToString extends DeterministicTypeCheckedFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 305, (short) 1) };

   protected XQueryResult callTyped(final ExprInfo info, final XQueryContext context, final boolean ci, XQueryResult[] results) {
      final XQueryResult result = results[0];
      return new SimpleResult(info, context) {
         public XQueryValueIf getValue() {
            StringBuilder s = new StringBuilder();

            // Items are pulled until getNext returns null, and each is converted to an int code
            // point.
            for(XQueryValueIf value; (value = result.getNext()) != null; ) {
               int i = value.asInteger().intValue();
               // A negative value, or one that XMLChar rejects (for example 0), stops the whole
               // conversion with FOCH0001 naming that code point.
               if(i < 0 || !XMLChar.isValid(i)) {
                  throw new MinetraXQueryErrorException(this.getInfo(), "FOCH0001", "codepoints-to-string: Unicode codepoint #" + i + " not legal");
               }
               // appendCodePoint writes a supplementary code point such as 128512 as two UTF-16
               // chars, so the result's length can exceed the number of items.
               s.appendCodePoint(i);
            }

            return new XQueryStringValue(s.toString());
         }
      };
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
}
