package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

// the fn:nilled function definition. returns the nil flag if node is an element, else the empty sequence
public class NilledFunction extends EagerArgsFunction {  
    
    private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.nodeType(XQueryValueIf.NODE, (short) 3) };
    
    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1;
    }
    
    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 context, final XQueryValue[] args) {
        // Only node type 1 is cast to DomElement; every other kind returns null, which is the
        // empty sequence.
        if (args[0].getNodeType() == Node.ELEMENT_NODE) {
          return BooleanValue.valueOf(((DomElement) args[0].getDomNode()).getNil());
        }
        return null;
    }

    @Override
    public SequenceType[] getSignatures(final int argc){
        return ARGUMENT_TYPES;
    }
    
    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.BOOLEAN, (short) 3);
    }
}
