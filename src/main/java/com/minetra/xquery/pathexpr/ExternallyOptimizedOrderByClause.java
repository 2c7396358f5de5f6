/*
 * Wraps an order-by clause with a flag that an external optimizer sets through acceptOrderBy;
 * unlike condition acceptance, no check is made before setting it.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;

public class ExternallyOptimizedOrderByClause implements ExternallyOptimizedOrderByClauseIf {

  /**
   * False until acceptOrderBy is called; nothing here clears it.
   */
  private boolean acceptedOrderByClause;
  private final OrderByClauseIf orderByClause;

  public ExternallyOptimizedOrderByClause(OrderByClauseIf orderByClause) {
    this.orderByClause = orderByClause;
  }

  @Override
  public OrderByClauseIf getOrderByClause() {
    return orderByClause;
  }

  @Override
  public void acceptOrderBy() {
    this.acceptedOrderByClause = true;
  }

  @Override
  public boolean isOrderByClauseAccepted() {
    return acceptedOrderByClause;
  }

}
