/*
 * Holds a checkpoint LSN and a system redo LSN under one monitor, so set replaces both together
 * and copy returns a snapshot whose two values form a consistent pair.
 */
package com.minetra.kernel;

final class CheckpointLsns
{
	private long checkpointLSN;
	private long systemRedoLSN;
	
	synchronized long getCheckpointLSN()
	{
		return this.checkpointLSN;
	}

	synchronized long getSystemRedoLSN()
	{
		return this.systemRedoLSN;
	}
	
	/**
	 * Returns a deep copy of this object.
	 * 
	 * @return copy
	 */
	synchronized CheckpointLsns copy()
	{
		CheckpointLsns copy = new CheckpointLsns();
		copy.set(this.checkpointLSN, this.systemRedoLSN);
		return copy;
	}

	synchronized void set(long checkpointLSN, long systemRedoLSN)
	{
		this.checkpointLSN = checkpointLSN;
		this.systemRedoLSN = systemRedoLSN;
	}
}
