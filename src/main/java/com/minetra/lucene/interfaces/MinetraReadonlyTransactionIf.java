package com.minetra.lucene.interfaces;

import java.util.Set;

/**
 * A readonly transaction with information about the maximum transaction id and the open transactions.
 */
public interface MinetraReadonlyTransactionIf {

    /**
     * Returns the maximum transaction id.
     *
     * @return	maximum transaction id
     */
    public long getMaxTransactionId();

    /**
     * Returns the currently open transactions.
     *
     * @return	currently open transactions
     */
    public Set<Long> getOpenTransactions();
}
