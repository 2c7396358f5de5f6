/*
 * Two-argument built-in that compares two single atomic values of one schema type and returns a
 * boolean. The constructor fixes both argument types to that schema type. Call compares the
 * arguments with a collator taken from the context and maps the sign of the result to equal,
 * greater-than or less-than.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

public class ComparisonOp extends SimpleFunction {
  public final static short EQUAL = 0 ;
  public final static short GREATER_THAN = 1 ;
  public final static short LESS_THAN = 2 ;

  private final short operation ;
  private final SequenceType[] signature ;

  public ComparisonOp( short operation, short schemaType ) {
    this.operation = operation ;
    // One array is built per instance and returned for every getTypes call.
    signature = new SequenceType[ ] { SequenceType.atomicSingleType( schemaType ), SequenceType.atomicSingleType( schemaType ) } ;
  }

  @Override
  public XQueryValueIf call( ExprInfo info, XQueryContext context, XQueryValueIf[] args ) {
    // No collation URI is passed, so the collator depends only on the expression info and the
    // context.
    StringCollator collator = XQueryUtil.getCollator( info, ( String) null, context ) ;

    // For arguments 3 and 5, cmp is negative, so LESS_THAN gives true while EQUAL and GREATER_THAN
    // give false.
    final int cmp = args[ 0 ].compare( args[ 1 ], collator ) ;
    boolean res ;
    switch( operation ) {
    case EQUAL:
      res = ( cmp == 0 ) ;
      break ;
    case GREATER_THAN:
      res = ( cmp > 0 ) ;
      break ;
    case LESS_THAN:
      res = ( cmp < 0 ) ;
      break ;
    default:
      // An operation code outside 0 to 2 is accepted by the constructor and fails only here, at
      // call time.
      throw new MinetraXQueryInternalException( info, "Unexpected operation type in comparison function " + operation ) ;
    }

    return XQueryBooleanValue.getBooleanValue( res ) ;
  }

  public SequenceType[ ] getTypes( int argc ) {
    return signature ;
  }

  public boolean checkNargs( int argc ) {
    // Only two arguments are accepted, and getTypes relies on this by ignoring argc.
    return argc == 2 ;
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.BOOLEAN_ONE ;
  }
}
