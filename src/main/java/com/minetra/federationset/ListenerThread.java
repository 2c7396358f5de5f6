/*
 * Accepts connections on one server socket in a loop and passes each one to its federation set,
 * which starts a request handler for it. The loop ends only when accept throws, normally because
 * terminate closed the socket, and the thread then unregisters itself from its set.
 */
package com.minetra.federationset;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread that listens for incoming client connections to a certain server.
 */
final class ListenerThread extends Thread {
    private final FederationSetBase federationSet;
    private final ServerSocket serverSocket;
    /**
     * Compared with the calling thread so that terminate never joins the thread it is running on.
     */
    private final ListenerThread self;

    /**
     * Creates a new listener thread for incoming client connections
     * on a certain server socket.
     * 
     * @param federationSet Set of federations on a certain server, which this
     *                      thread is listening to.
     * @param serverSocket Socket for listening on incoming client
     * 					   requests.
     */
    ListenerThread(FederationSetBase federationSet, ServerSocket serverSocket) {
        super("Federation set listener on " + serverSocket);
        this.federationSet = federationSet;
        this.serverSocket = serverSocket;
        this.self = this;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
			while (true) {
				final Socket socket = this.serverSocket.accept();
				this.federationSet.acceptConnection(socket);
			}
		}
		catch (final IOException e1) {
			// Any IOException, including the one caused by closing the socket, ends the thread and
			// removes it from the root's listener list.
			this.federationSet.removeListener(this);
		}
    }
    
    /**
     * End listening for incoming client connections on 
     * the <code>serverSocket</code> of this object.
     */
    void terminate() {
        stopAndJoin();
    }
    
    private void stopAndJoin() {
        if (this.serverSocket == null) {
            return;
        }
        // Closing the socket makes the blocked accept throw, which is what ends the run loop.
        closeServerSocket();
        final boolean self = Thread.currentThread() == this.self;
        // A thread terminating itself returns at once, since joining itself would wait forever.
        if (self) {
            return;
        }
        boolean interrupted = false;

        for (;;) {
            try {
                this.self.join();
                break;
            }
            catch (final InterruptedException ignored) {
                // An interruption does not end the wait; it is remembered and the flag is restored
                // after the join so callers still see it.
                interrupted = true;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
    
    private void closeServerSocket() {
        try {
            this.serverSocket.close();
        }
        catch (final IOException ignored) {
        }
    }

}
