package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Arrays;

/**
 * String handling: fn:translate.
 */
public class Translate extends SimpleFunction {

    
    private static final SequenceType[] SIGNATURE = new SequenceType[]{
        SequenceType.atomicType((short) 318, (short) 3),
        SequenceType.atomicSingleType((short) 318),
        SequenceType.atomicSingleType((short) 318)
    };
    
    public boolean checkNargs(int nargs) {
        return nargs == 3;
    }
    
    public XQueryValueIf call(final ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        if (args[0] == null) {
            return new XQueryStringValue("");
        }
        String inval = args[0].asString();
        int inlen = inval.length();
        String map = args[1].asString();
        int maplen = map.length();
        String trans = args[2].asString();
        int translen = trans.length();
        if (maplen == 0) {
            return args[0]; // Nothing to translate
        }
        int min = map.codePointAt(0);
        int max = min;
        for (int i = 0, ch; i < maplen; i += Character.charCount(ch)) {
            ch = map.codePointAt(i);
            if (ch < min) {
                min = ch;
            }
            if (ch > max) {
                max = ch;
            }
        }
        int[] replace = new int[max - min + 1];
        //-1 mapping leaves character unchanged
        //-2 mapping delete character
        Arrays.fill(replace, -1);
        for (int i = 0, k = 0, ch; i < maplen; i += Character.charCount(ch)) {
            ch = map.codePointAt(i);
            int transCh;
            if (k < translen) {
                transCh = trans.codePointAt(k);
                k += Character.charCount(transCh);
            } else {
                transCh = -2; // Delete character
            }
            if (replace[ch - min] == -1) {
                replace[ch - min] = transCh;
            }
        }
        StringBuilder outval = new StringBuilder();
        for (int i = 0, ch; i < inlen; i += Character.charCount(ch)) {
            ch = inval.codePointAt(i);
            int transCh;
            if (ch < min || ch > max) {
                transCh = -1;
            } else {
                transCh = replace[ch - min];
            }
            switch (transCh) {
                case -1:
                    outval.appendCodePoint(ch);
                    break;
                case -2:
                    break; //Delete character
                default:
                    outval.appendCodePoint(transCh);
                    break;
            }
        }
        return new XQueryStringValue(outval.toString());
    }
    
    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }
    
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
