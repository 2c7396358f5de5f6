/*
 * Unicode-normalizes a string with java.text.Normalizer, taking the form from an optional second
 * argument that defaults to NFC. The form name is trimmed and matched case-insensitively against
 * NFC, NFD, NFKC and NFKD. An empty name returns the input unchanged, and any other name raises
 * FOCH0003. A null first argument yields an empty string.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.text.Normalizer;

public class NormalizeUnicode extends SimpleFunction {

   private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicType((short) 318, (short) 3), SequenceType.atomicSingleType((short) 318) };

   public boolean checkNargs(int nargs) {
      return nargs == 1 || nargs == 2;
   }

   public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
      if(args[0] == null) {
         return new XQueryStringValue("");
      } else {
         String inval = args[0].asString();
         String code = "NFC";
         // Only the second argument is trimmed, so " nfkd " selects NFKD.
         if(args.length == 2) {
            code = args[1].asString().trim();
         }

         // An empty name, or one that is all blanks before trimming, means no normalization is
         // applied; the original argument object is returned rather than a new string value.
         if(code.equals("")) {
            return args[0];
         } else {
            Normalizer.Form mode;
            if(code.equalsIgnoreCase("NFC")) {
               mode = Normalizer.Form.NFC;
            } else if(code.equalsIgnoreCase("NFD")) {
               mode = Normalizer.Form.NFD;
            } else if(code.equalsIgnoreCase("NFKC")) {
               mode = Normalizer.Form.NFKC;
            } else {
               // Every name not matched above lands here, so anything other than NFKD is rejected
               // and the trimmed text appears in the message.
               if(!code.equalsIgnoreCase("NFKD")) {
                  throw new MinetraXQueryErrorException(info, "FOCH0003", "Invalid normalization form \"" + code + '\"');
               }

               mode = Normalizer.Form.NFKD;
            }

            String outval = Normalizer.normalize(inval, mode);
            return new XQueryStringValue(outval);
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
