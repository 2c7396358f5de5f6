/*
 * Tests whether a regular expression matches anywhere in a string. The pattern and optional flags
 * are compiled through SchemaRegularExpression, and a null input is treated as an empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Matches extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318), SequenceType.atomicSingleType((short) 318) };

   public boolean checkNargs(int nargs) {
      return nargs == 2 || nargs == 3;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      String string = args[0] == null?"":args[0].asString();
      String regex = args[1].asString();
      String flags = "";
      if(args.length == 3) {
         flags = args[2].asString();
      }

      Pattern pattern = SchemaRegularExpression.compile(info, regex, flags);
      Matcher matcher = pattern.matcher(string);
      // find succeeds on a match at any position, so pattern "b" matches "abc"; to require the
      // whole string to match, the pattern needs its own ^ and $ anchors. Unlike Replace, a
      // pattern that matches the empty string is allowed here, so matches("", "a*") is true.
      return XQueryBooleanValue.getBooleanValue(matcher.find());
   }

   public boolean returnsEmptySequenceOnEmptySequenceArgument() {
      return false;
   }

   public SequenceType getResultType() {
      return SequenceType.atomicSingleType((short) 301);
   }

   public SequenceType[] getTypes(int argc) {
      return SIGNATURE;
   }
}
