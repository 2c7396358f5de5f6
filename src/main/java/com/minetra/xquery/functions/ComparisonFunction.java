/*
 * Implements a two-argument comparison of atomic values of one schema type and returns an
 * xs:boolean. Each evaluation compares the two arguments once. It uses either ConfigFactory's
 * time-zone-aware comparison or the values' own compare with the context collator. The sign of
 * that result is then mapped to the chosen operation. Operation, signature and time-zone flag are
 * fixed at construction and never change.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_13.Collation;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xDB_10_5_13.XsBoolean;
import com.minetra.xquery.ConfigFactory;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.ExprContext;

public class ComparisonFunction extends AbstractFunction
{
    /**
     * Operation codes; evaluate handles only these three, and any other value makes evaluation
     * throw an internal exception.
     */
    public final static short	EQUAL		     = 0;
    public final static short	GREATER_THAN     = 1;
    public final static short	LESS_THAN	     = 2;
    
    private final short operation;
    private final SequenceType[] signature;
    private final boolean timeZoneAware;
    
    public ComparisonFunction(short operation, short schemaType, boolean timeZoneAware) {
        this.operation = operation;
        this.timeZoneAware = timeZoneAware;
        // Both parameters share one single-atomic type, and this same array is returned for every
        // argument count.
        signature =	new SequenceType[] {SequenceType.atomicSingleType(schemaType),
                                        SequenceType.atomicSingleType(schemaType)};
    }

    public ComparisonFunction(short operation, short schemaType) {
        // Defaults to the collation-based comparison rather than the time-zone-aware one.
        this(operation, schemaType, false);
    }
    
    @Override
    public ItemValue evaluate(ExprInfo info, ExprContext context, ItemValue args[]) {
        // Resolved from the context on each call, but only the non-time-zone path passes it to
        // compare.
        Collation collator = ConfigFactory.getCollator((XQueryStackTraceElement)info, null, context);
        // Only the sign of cmp matters; for example cmp = -3 gives true for LESS_THAN and false
        // for EQUAL and GREATER_THAN.
        int cmp = timeZoneAware ? ConfigFactory.compareTimeZoneAware(context, info, args[0], args[1]) : args[0].compare(args[1], collator);
        
        boolean res;
        switch(operation) {
        case EQUAL: 
            res = cmp == 0; 
            break;
        case GREATER_THAN: 
            res = cmp > 0; 
            break;
        case LESS_THAN: 
            res = cmp < 0; 
            break;
        default:
            throw new MinetraXQueryInternalException(info, "Unexpected operation type in comparison function "+operation);
        }
        return XsBoolean.of(res);
    }
    
    @Override
	public SequenceType[] getArgumentTypes(int argc) { return signature; }
    /**
     * evaluate relies on exactly two arguments, indexing args[0] and args[1] without a length
     * check.
     */
    @Override
    public boolean acceptsArgumentCount(int argc) { return argc == 2; }
    @Override
    public SequenceType getResultType() { return SequenceType.BOOLEAN_ONE; }

}
