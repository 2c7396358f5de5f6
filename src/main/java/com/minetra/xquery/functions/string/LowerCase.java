/*
 * Lower-cases a string using English locale rules, returning an empty string when the argument is
 * null.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Locale;

public class LowerCase extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3) };

   public boolean checkNargs(int nargs) {
      return nargs == 1;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      // Locale.ENGLISH makes the result independent of the JVM default locale. Under Turkish rules
      // "I" would become a dotless ı; here it always becomes "i".
      return (XQueryValueIf)(args[0] == null?new XQueryStringValue(""):new XQueryStringValue(args[0].asString().toLowerCase(Locale.ENGLISH)));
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
