package com.minetra.kernel;

import com.minetra.core.Loggers;

import org.slf4j.Logger;

/**
 * The hook that closes the server's driver when the virtual machine is
 * shutting down.
 */

final class ShutdownHook extends Thread {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    /** The server on which a shutdown should be performed. */
    private final Server server;

    /**
     * Creates a new hook for the given server.
     * @param srv - the server whose driver is closed on shutdown
     */
    ShutdownHook(Server srv) {
        super("Shutdown thread");
        server = srv;
    }

    /**
     * The actions to be performed upon JVM shutdown.
     */
    @Override
    public void run() {
        // Any throwable is caught and only logged at debug level, so a failing close does not
        // disturb JVM shutdown.
        try {
            LOGGER.debug("Running shutdown hook");
            server.getDriver().close();
        } catch (Throwable t) {
            // Mute all problems
            LOGGER.debug("Exception in shutdown hook", t);
        }
    }
}
