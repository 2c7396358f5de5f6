/*
 * Tests whether the first string ends with the second under a collation. Each argument is read as
 * a string, with an empty argument taken as ''. The two empty-string cases are answered directly,
 * and only after that is a collator fetched and asked whether the first string ends with the
 * second.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

public class EndsWith extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318) };

   public boolean checkNargs(int nargs) {
      // The third argument is optional, so two or three arguments are accepted and any other count
      // is rejected.
      return nargs == 2 || nargs == 3;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      // An empty argument is treated as the empty string.
      String s1 = args[0] == null?"":args[0].asString();
      String s2 = args[1] == null?"":args[1].asString();
      // The empty-suffix test must come first: every string ends with '', including '' itself.
      if(s2.length() == 0) {
         return XQueryBooleanValue.getBooleanValue(true);
      } else if(s1.length() == 0) {
         // Reached only when the suffix is non-empty, so ends-with('', 'a') is false without
         // consulting a collator.
         return XQueryBooleanValue.getBooleanValue(false);
      } else {
         // The optional third argument names the collation; otherwise the context default applies.
         StringCollator collator = XQueryUtil.getCollator(info, args.length == 3?args[2]:null, context);
         return XQueryBooleanValue.getBooleanValue(collator.endsWith(s1, s2));
      }
   }

   public SequenceType getResultType() {
      return SequenceType.atomicSingleType((short) 301);
   }

   public boolean returnsEmptySequenceOnEmptySequenceArgument() {
      return false;
   }

   public SequenceType[] getTypes(int argc) {
      return SIGNATURE;
   }
}
