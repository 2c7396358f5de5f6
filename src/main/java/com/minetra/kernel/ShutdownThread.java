/*
 * Thread whose run closes the server's driver, logging any Throwable at debug level and swallowing
 * it so the thread ends quietly.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import org.slf4j.Logger;

final class ShutdownThread extends Thread {

    ShutdownThread(Server server) {
        super("Shutdown thread");
        this.server = server;
    }

    @Override
    public void run() {
        try {
            LOGGER.debug("Running shutdown hook");
            server.getDriver().close();
        } catch (Throwable t1) {
            LOGGER.debug("Exception in shutdown hook", t1);
        }
    }

    private static final Logger LOGGER = Loggers.getCoreLogger();

    private final Server server;
}
