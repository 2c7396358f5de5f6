/*
 * Built-in taking one node and returning it imported into the context's creation document through
 * importNode with both flags set, so the result belongs to that document.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class Copy extends SimpleFunction {

  public boolean checkNargs( int nargs ) {
    return nargs==1 ;
  }

  @Override
  public XQueryValueIf call( ExprInfo info, XQueryContext context, XQueryValueIf[] args ) {
    return context.getCreationDocument().importNode( args[ 0 ].asNode(), true, true ) ;
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.NODE_ONE ;
  }

  @Override
  public SequenceType[ ] getTypes( int argc ) {
    // The argument type is built from two fixed numeric codes, and a new array is created on each
    // call.
    return new SequenceType[ ] { SequenceType.nodeType( ( short) 502, ( short) 3 ) } ;
  }

}
