package com.minetra.xDB_10_5_11;

import com.minetra.kernel.Session;

/**
 * Base for replay-only tree records. applyRedo is empty and final.
 */
abstract class RedoOnlyLogRecord extends TreeLogRecord {

    @Override
    final void applyRedo(
                         Session ctx,
                         byte[] buffer,
                         long lsn,
                         long prevLSN,
                         boolean force)
    {
    }

}
