/*
 * Normalizes the whitespace of a single string argument by passing it to
 * XQueryUtil.normalizeWhitespace and wrapping the result as a string value. An empty argument is
 * answered directly with the empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

public class NormalizeSpace extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.NODE_ONE };

   public boolean checkNargs(int nargs) {
      // Only the one-argument form is accepted; any other count is rejected.
      return nargs == 1;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      // An empty argument gives the empty string, not an empty sequence.
      if(args[0] == null) {
         return new XQueryStringValue("");
      } else {
         String inval = args[0].asString();
         // Collapsing runs of whitespace and trimming the ends is left to
         // XQueryUtil.normalizeWhitespace.
         String outval = XQueryUtil.normalizeWhitespace(inval);
         // outval is already a String, so toString() returns the same text.
         return new XQueryStringValue(outval.toString());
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
