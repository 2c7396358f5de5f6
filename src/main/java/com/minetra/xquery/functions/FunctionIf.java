package com.minetra.xquery.functions;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;

/**
 * Interface expected for functions.
 */
public interface FunctionIf {

  /** Returns an XQueryResult of this function applied to args */
  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args);

  /**
   * Returns whether nargs is an accepted argument count; ResolveURI, for example, accepts 1 or 2.
   */
  public boolean checkNargs(int nargs);

  /** Return the result type of this function. */
  public SequenceType getResultType();

  /** Return whether this is an updating function. */
  public boolean isUpdating();

  /**
   * SimpleFunction subclasses always return false.
   */
  public boolean isNonDeterministic();

}
