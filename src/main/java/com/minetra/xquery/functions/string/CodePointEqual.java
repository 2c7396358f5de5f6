/*
 * Compares two strings for exact character equality with String.equals, using no collation. The
 * result is a boolean, or null when either argument is null.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

public class CodePointEqual extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicType((short) 318, (short) 3) };

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      // Either argument being null makes the result null instead of false, so ("a", null) gives
      // null.
      if(args[0] != null && args[1] != null) {
         String s1 = args[0].asString();
         String s2 = args[1].asString();
         // Case and normalization both matter here: an e followed by a combining acute accent is
         // not equal to the precomposed é.
         boolean result = s1.equals(s2);
         return XQueryBooleanValue.getBooleanValue(result);
      } else {
         return null;
      }
   }

   public boolean checkNargs(int argc) {
      return argc == 2;
   }

   public SequenceType getResultType() {
      return SequenceType.atomicSingleType((short) 301);
   }

   public SequenceType[] getTypes(int argc) {
      return SIGNATURE;
   }
}
