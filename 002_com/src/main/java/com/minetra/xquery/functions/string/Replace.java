/*
 * Replaces every regex match in a string. The pattern and flags are compiled through
 * SchemaRegularExpression, and the substitution itself is done with java.util.regex. The public
 * static replace method does all the work and takes any stack-trace element for error reporting;
 * call only unpacks the three or four arguments and reads a null input as an empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Replace extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318), SequenceType.atomicSingleType((short) 318), SequenceType.atomicSingleType((short) 318) };

   public boolean checkNargs(int nargs) {
      return nargs == 4 || nargs == 3;
   }

   protected XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      String flags = "";
      if(args.length == 4) {
         flags = args[3].asString();
      }

      String src = args[0] == null?"":args[0].asString();
      return new XQueryStringValue(replace(info, src, args[1].asString(), args[2].asString(), flags));
   }

   /**
    * The steps must run in this order: compile, reject patterns that match the empty string, fix
    * up the replacement against the group count, then replaceAll.
    */
   public static String replace(XQueryStackTraceElement info, String input, String regex, String repl, String flags) {
      Pattern pattern = SchemaRegularExpression.compile(info, regex, flags);
      // A pattern such as "a*" matches "" and would insert the replacement between every
      // character, so it is refused with FORX0003 before any replacement is attempted.
      if(pattern.matcher("").matches()) {
         throw new MinetraXQueryErrorException(info, "FORX0003", "Regular expression \"" + regex + "\" matches the empty string");
      } else {
         Matcher matcher = pattern.matcher(input);
         // The group count is taken from this pattern's matcher, so the replacement is checked
         // against the groups this pattern actually has.
         repl = SchemaRegularExpression.fixReplacementString(info, matcher.groupCount(), repl);

         try {
            return matcher.replaceAll(repl);
         } catch (IllegalArgumentException e) {
            throw new MinetraXQueryParseException(info, "FORX0004", "Illegal regular expression: $ not followed by a number in replacement string");
         }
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
