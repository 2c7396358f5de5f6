/*
 * Compares two strings with a collator chosen from the optional third argument. The result is an
 * integer clamped to -1, 0 or 1.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class Compare extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318) };

   public boolean checkNargs(int nargs) {
      return nargs == 2 || nargs == 3;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      String s1 = args[0].asString();
      String s2 = args[1].asString();
      // A collator's compare may return any magnitude, for example 25. The clamp below maps 25 to
      // 1 and -25 to -1, leaving 0 and ±1 unchanged, so callers only ever see three values.
      int result = XQueryUtil.getCollator(info, args.length == 3?args[2]:null, context).compare(s1, s2);
      if(result > 1) {
         result = 1;
      } else if(result < -1) {
         result = -1;
      }

      return XQueryIntegerValue.create(result);
   }

   public SequenceType getResultType() {
      return SequenceType.atomicType((short) 305, (short) 3);
   }

   public SequenceType[] getTypes(int argc) {
      return SIGNATURE;
   }
}
