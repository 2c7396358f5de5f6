/*
 * Concatenates the string values of two or more argument expressions, evaluated lazily inside the
 * getValue of the returned SimpleResult. Each argument is evaluated in order and atomized, and may
 * contribute at most one item; an empty argument adds nothing.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

public class Concat extends DeterministicFunction {

   public XQueryResult createResult(final ExprInfo info, final XQueryContext context, boolean ci, final XQueryExpr[] args) {
      return new SimpleResult(info, context) {
         public XQueryValueIf getValue() {
            XQueryResult[] results = new XQueryResult[args.length];
            StringBuilder buf = new StringBuilder();

            // Arguments are read left to right, so an argument with too many items throws before
            // any later argument is evaluated.
            for(int i = 0; i < args.length; ++i) {
               results[i] = args[i].createResult(this.context, true).atomize();
               XQueryValueIf value = results[i].getNext();
               // A second getNext call detects any extra item; for concat((1,2), "x"), parameter 1
               // fails with XPTY0004.
               if(results[i].getNext() != null) {
                  throw new MinetraXQueryTypeException(this.getInfo(), "XPTY0004", "Parameter " + (i + 1) + " to fn:concat() has more than one item");
               }

               // Null here means the argument produced no items, so concat((), "a") yields "a".
               if(value != null) {
                  buf.append(value.asString());
               }
            }

            return new XQueryStringValue(buf.toString());
         }
      };
   }

   public boolean checkNargs(int argc) {
      return argc >= 2;
   }

   public SequenceType getResultType() {
      return SequenceType.atomicSingleType((short) 318);
   }

   public boolean isUpdating() {
      return false;
   }
}
