/*
 * Runs a thread that accepts connections on a server socket and passes each accepted socket to the
 * owning federation set. Any accept failure ends the loop and deregisters the listener, including
 * the failure caused when terminate closes the socket. terminate closes the socket and then waits
 * for the thread to finish, unless the listener thread calls it itself.
 */
package com.minetra.federationset;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class ListenerThread extends Thread
{
	private final FederationSet federationSet;
	private final ServerSocket serverSocket;
	private final ListenerThread listenerThread;

	ListenerThread(FederationSet federationSet, ServerSocket serverSocket)
	{
		super("Federation set listener on " + serverSocket);
		this.federationSet = federationSet;
		this.serverSocket = serverSocket;
		// Stored so that stopThread can compare it with the calling thread and can join it from
		// other threads.
		this.listenerThread = this;
	}

	@Override
    public void run()
	{
		while (true)
		{
			try
			{
				Socket socket = serverSocket.accept();
				federationSet.acceptConnection(socket);
			}
			catch (IOException ioe)
			{
				federationSet.removeListener(this);
				break;
			}
		}
	}

	/**
	 * Shut down this listener thread, closing the server socket.
	 */
	void terminate()
	{
		stopThread();
	}

	/*
	 * Stop this ListenerThread and close the server socket.
	 */
	private void stopThread()
	{
		if (serverSocket == null)
			// nothing to stop
			return;

			closeListenSocket();

		if (Thread.currentThread() == listenerThread)
			// do not join here, that would cause a dead lock
			return;

		boolean interrupted = false;
		while (true)
			try
			{
				listenerThread.join();
				break;
			}
			catch (InterruptedException ie)
			{
				// The interrupt is remembered and the join is retried, so the wait always
				// finishes; the interrupt flag is restored afterwards.
				interrupted = true;
			}

		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/*
	 * Close the server socket.
	 */
	private void closeListenSocket()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException ioe)
		{
			// ignore
		}
	}
}
