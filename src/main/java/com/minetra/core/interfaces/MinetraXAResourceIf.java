package com.minetra.core.interfaces;

import javax.transaction.xa.XAResource;

/**
 * The XA resource of one user and one database, for a transaction manager: its transactions are
 * run in sessions of that user on that database.
 *
 * <dl><dt><b>See also:</b></dt>
 *     <dd>{@link MinetraDriverIf#getXAResource}</dd>
 * </dl>
 */
public interface MinetraXAResourceIf extends XAResource {

    /**
     * Sets how the sessions of this resource wait for locks (see {@link MinetraSessionIf}).
     *
     * @param waitOption wait option
     */
    public void setWaitOption(int waitOption);

    /**
     * Sets read only mode for the transactions begun from now on.
     *
     * @param readOnly true for read only, false for read/write
     */
    public void setReadOnlyMode(boolean readOnly);

    /**
     * @return the timeout used when waiting in the prepared state, in milliseconds
     */
    public long getPreparedStateTimeout();

    /**
     * Sets the timeout used when waiting in the prepared state.
     *
     * @param timeout timeout in milliseconds
     */
    public void setPreparedStateTimeout(long timeout);

    /**
     * @return the session of the transaction in progress
     */
    public MinetraSessionIf getSession();
}
