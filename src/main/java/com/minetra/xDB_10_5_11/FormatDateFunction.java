/*
 * Declares the format-date, format-dateTime and format-time query functions by type code, with
 * two- and five-argument signatures and a string result. Evaluation never formats anything; it
 * always raises error XPST0017. The type passed to the constructor chooses both the first
 * parameter of the two-argument signature and the function name shown in that error. isImplemented
 * reports false.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class FormatDateFunction extends EagerArgsFunction
{
    private final SequenceType[] twoArgTypes;
    private final SequenceType[] fiveArgTypes;
    /**
     * Only DATE, DATE_TIME and TIME map to a function name in getFunctionName; any other code
     * yields "?".
     */
    private final short functionType;

    public FormatDateFunction(short type)
    {
        functionType = type;

        twoArgTypes = new SequenceType[] {
                SequenceType.atomicType(type, (short) 3),
                SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING) };
        // Unlike the two-argument form, the first parameter here is always DATE_TIME, whatever
        // type the constructor received.
        fiveArgTypes = new SequenceType[] {
                SequenceType.atomicType(MinetraXQueryValueIf.DATE_TIME, (short) 3),
                SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
                SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
                SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
                SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3) };
    }

    @Override
    public boolean acceptsArgCount(int argCount)
    {
        return argCount == 2 || argCount == 5;
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3);
    }

    private String getFunctionName()
    {
        switch (functionType)
        {
            case MinetraXQueryValueIf.DATE :
                return "fn:format-date";
            case MinetraXQueryValueIf.DATE_TIME:
                return "fn:format-dateTime";
            case MinetraXQueryValueIf.TIME:
                return "fn:format-time";
            default :
                return "?";
        }
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args)
    {
        // For example, an instance built with DATE fails with "XQuery 3.0 function fn:format-date
        // not yet supported".
        StringBuffer sb = new StringBuffer();
        sb.append("XQuery 3.0 function ");
        sb.append(getFunctionName());
        sb.append(" not yet supported");
        throw new MinetraXQueryErrorException(info, "XPST0017", sb.toString());
    }

    @Override
    public SequenceType[] getSignatures(int argCount)
    {
        // Any count other than 2 gets the five-argument types, not only a count of 5.
        return argCount == 2 ? twoArgTypes : fiveArgTypes;
    }

    public boolean isImplemented()
    {
        return false;
    }
}
