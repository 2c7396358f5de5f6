/*
 * Runs a background thread that writes log checkpoints through the log manager, holding this
 * object's monitor except while waiting, so suspend and termination take effect between
 * checkpoints. In normal mode it checkpoints after markCheckpointNeeded, checking every minute or
 * on notify; in debug mode it polls every 10 ms and checkpoints on an explicit request.
 * startThread must run before setDebugMode, which interrupts the thread.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;

import org.slf4j.Logger;

final class Checkpointer implements Runnable
{
	private static final Logger LOGGER = Loggers.getCoreLogger();
	private final FederationServer server;
	private Thread thread;
	private boolean checkpointNeeded;
	private boolean terminated;
	private boolean checkpointsSuspended;
	private volatile boolean debugMode;
	private volatile boolean checkpointRequested;
	private volatile boolean checkpointing;

	Checkpointer(FederationServer server)
	{
		this.server = server;
	}

	void startThread()
	{
		this.thread = this.server.startThread(this, "checkpointer");
		this.thread.start();
	}

	/**
	 * Periodically performs a checkpoint when one is needed.
	 */
	@Override
	public synchronized void run()
	{
		try {
			while(!this.terminated) {
				if(isDebugMode()) {
					checkpointWhenRequested();
				} else {
					idleWait();
				}
			}
		} catch(RuntimeException rte) {
			LOGGER.error("RuntimeException in checkpointer", rte);
			// rethrowing kills the thread
			throw rte;
		} catch (Error err) {
			LOGGER.error("Error in checkpointer", err);
			throw err;
		}
	}

	private void idleWait()
	{
		if(this.checkpointNeeded && !this.checkpointsSuspended) {
			doCheckpoint();
		}
		try {
			wait(60000);
		} catch(InterruptedException ie) {
			// An interrupt comes from setDebugMode and only wakes the loop so it can switch
			// mode.
		}
	}

	private void checkpointWhenRequested()
	{
		// After a requested checkpoint the checkpointing flag is set, so no further checkpoint
		// runs until a caller clears it with setCheckpointing(false).
		if(isCheckpointRequested() && !this.checkpointsSuspended && !isCheckpointing()) {
			doCheckpoint();
			setCheckpointing(true);
		}
		try {
			wait(10);
		} catch(InterruptedException ie) {
			// don't care if interrupted
		}
	}

	boolean isCheckpointRequested()
	{
		return this.checkpointRequested;
	}

	void setCheckpointRequested(boolean value)
	{
		this.checkpointRequested = value;
	}

	boolean isCheckpointing()
	{
		return this.checkpointing;
	}

	void setCheckpointing(boolean value)
	{
		this.checkpointing = value;
	}

	void setDebugMode(boolean value)
	{
		this.debugMode = value;
		setCheckpointing(true);
		this.thread.interrupt();
	}

	boolean isDebugMode()
	{
		return this.debugMode;
	}

	void destroyCheckpointer()
	{
		// kills the checkpoint thread directly
		this.thread.stop();
	}

	private void doCheckpoint()
	{
		this.server.getLogManager().checkpoint();
		this.checkpointNeeded = false;
	}

	void markCheckpointNeeded()
	{
		this.checkpointNeeded = true;
	}

	/**
	 * Signals, then joins, retrying the join after interrupts; stop only signals.
	 */
	void terminate()
	{
		signalTermination();
		if(this.thread == null) {
			// not yet started
			return;
		}
		boolean interrupted = false;
		while(true) {
			try {
				this.thread.join();
				break;
			} catch(InterruptedException ie) {
				interrupted = true;
			}
		}
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	void stop()
	{
		signalTermination();
	}

	/**
	 * Being synchronized, this waits until the thread is in wait, so termination never lands
	 * mid-checkpoint; notifyAll ends the one-minute wait at once.
	 */
	private synchronized void signalTermination()
	{
		this.terminated = true;
		notifyAll();
	}

	synchronized void suspendCheckpoints(boolean checkpoint)
	{
		this.checkpointsSuspended = true;
		if(checkpoint) {
			doCheckpoint();
		}
	}

	synchronized void resumeDiskWrites()
	{
		this.checkpointsSuspended = false;
	}
}
