package com.minetra.kernel;

/**
 * State of checkpoint.
 */
final class CheckpointState {

    /**
     * Log sequence number (LSN) when checkpoint begins.
     */
    private long checkpointLSN;

    /**
     * System redo log sequence number (LSN).
     */
    private long systemRedoLSN;


    synchronized long getCheckpointLSN() {
        return checkpointLSN;
    }

    synchronized long getSystemRedoLSN() {
        return systemRedoLSN;
    }

    /**
     * The copy is built under the lock, so both values come from the same set call.
     */
    synchronized CheckpointState copy() {
		CheckpointState copy = new CheckpointState();
        copy.set(checkpointLSN, systemRedoLSN);
		return copy;
	}

    synchronized void set(long checkpointLSN, long systemRedoLSN) {
        this.checkpointLSN = checkpointLSN;
        this.systemRedoLSN = systemRedoLSN;
    }

}
