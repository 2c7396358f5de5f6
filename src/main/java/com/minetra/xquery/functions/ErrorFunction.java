/*
 * Builds and throws the user error for fn:error from up to three arguments: an error QName, a
 * description and a sequence of extra values. The error name defaults to FOER0000 when no QName
 * item is present; otherwise it is taken from the QName's local part. Values from the third
 * argument are read fully into a list before the exception is raised.
 */
package com.minetra.xquery.functions;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:error. invoke always throws and never returns a sequence.
 */
public class ErrorFunction
    extends ArgumentCheckedFunction
{
    @Override
    public boolean acceptsArgCount(int nargs)
    {
        // Zero to three arguments, one for each of QName, description and value sequence.
        return (nargs >= 0 && nargs <= 3);
    }

    @Override
    public SequenceType getResultType()
    {
        return SequenceType.ITEM_STAR;
    }
    
    @Override
	public boolean isUpdating()
    {
        return false;
    }
    
    private final static SequenceType[] singleArgTypes =
        { SequenceType.atomicSingleType(MinetraXQueryValueIf.QNAME) };
    
    private final static SequenceType[] multiArgTypes =
        {
            SequenceType.atomicType(MinetraXQueryValueIf.QNAME, (short) 3),
            SequenceType.ATOMIC_318,
            SequenceType.ITEM_STAR };

    @Override
	public SequenceType[] getSignatures(int argc)
    {
        // One argument uses the single required QName type; zero, two and three arguments share
        // the three-entry multiArgTypes.
        return argc == 1 ? singleArgTypes : multiArgTypes;
    }

    @Override
    protected ResultSequence invoke(ExprInfo info, QueryContext2 context,
                                        boolean ordered,
                                        ResultSequence[] args)
    {
        // Kept when no arguments are given or the first one yields no item.
        String errName = "FOER0000";
        QName errorQName = null;
        String desc = null;
        List<MinetraXQueryValueIf> values = Lists.newArrayListWithExpectedSize(0);
        
        if (args.length > 0) {
            QNameValue qn = ((QNameValue) args[0].getSingleItem());
            // A null item leaves the default name and a null errorQName.
            if (qn != null) {
                errorQName = qn.asQName();
                // Inside the standard error namespace the local name becomes the code directly.
                // Elsewhere it is cleared here and refilled from errorQName's local part below.
                // For example, err:XPTY0004 gives XPTY0004.
                if ("http://www.w3.org/2005/xqt-errors".equals(qn.getURI()))
                    errName = qn.getLocalName();
                else 
                    errName = null;
            }
           
            if (args.length > 1) {
                // The second argument is read as one string; with fewer arguments the description
                // stays null.
                desc = args[1].getSingleItem().asString();
            }

            if (args.length > 2) {
                ResultSequence valRes = args[2];
                
                // The whole third argument is drained, so every one of its items is carried in the
                // exception.
                XQueryValue val = valRes.nextItem();
                while (val != null) {
                    values.add(val);
                    val = valRes.nextItem();
                }
            }
        }
        
        if (errName == null && errorQName != null)
            errName = errorQName.getLocalPart();
            
        throw new MinetraXQueryUserException(info, errName, desc, errorQName, values);
    }

}
