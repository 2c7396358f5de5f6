package com.minetra.kernel;

/**
 * For administering the last checkpoint info in a thread safe way.
 * A checkpoint takes two WAL LSN's that must be kept in synch when read.
 */
final class CheckpointData {

    /**
     * WAL LSN of the last checkpoint in the WAL.
     */
    private long lastCheckpointLSN;

    /**
     * The system redoLSN of the checkpoint with this LSN.
     */
    private long lastCheckpointSystemRedoLSN;

    synchronized long getLastCheckpointLSN() {
        return lastCheckpointLSN;
    }

    synchronized long getLastCheckpointSystemRedoLSN() {
        return lastCheckpointSystemRedoLSN;
    }

    /**
     * The copy is taken under this object's lock, so its two LSNs always belong to the same
     * checkpoint.
     */
    synchronized CheckpointData getCopy() {
        CheckpointData copy = new CheckpointData();
        copy.set(lastCheckpointLSN, lastCheckpointSystemRedoLSN);
        return copy;
    }

    /**
     * Both values change under one lock, so readers never see a mixed pair.
     */
    synchronized void set(long checkpointLSN, long systemRedoLSN) {
        this.lastCheckpointLSN = checkpointLSN;
        this.lastCheckpointSystemRedoLSN = systemRedoLSN;
    }

}
