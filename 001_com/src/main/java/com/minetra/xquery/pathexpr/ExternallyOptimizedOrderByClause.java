/*
 * Pairs an order-by clause with an acceptance flag that starts false; acceptOrderBy sets it
 * without checking the clause and nothing clears it, so isOrderByClauseAccepted stays true from
 * then on.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;

public class ExternallyOptimizedOrderByClause implements ExternallyOptimizedOrderByClauseIf {

  private final OrderByClauseIf orderByClause;
  private boolean acceptedOrderByClause;

  public ExternallyOptimizedOrderByClause(OrderByClauseIf orderByClause) {
    this.orderByClause = orderByClause;
  }

  @Override
  public OrderByClauseIf getOrderByClause() {
    return orderByClause;
  }

  public void acceptOrderBy() {
    acceptedOrderByClause = true;
  }

  @Override
  public boolean isOrderByClauseAccepted() {
    return acceptedOrderByClause;
  }

}
