package com.minetra.kernel;

import com.minetra.core.DriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.error.MinetraException;
import com.minetra.util.NetworkUtil;

import java.io.IOException;

import javax.net.SocketFactory;

/**
 * Retrieves the xDB version of a local or remote server.
 */
public final class VersionFetcher {

    private VersionFetcher() {
    }

    /**
     * An initialized driver asks its server directly. Otherwise a null parse result means no
     * remote address, so the local library version is returned. For a remote address, a connection
     * manager is opened just for this request and always terminated. An IOException becomes
     * MinetraException 2006.
     */
    public static String getServerVersion(final FederationDriver driver, final SocketFactory factory) {
        if (driver.isInitialized()) {
            Server server = driver.getServer();
            return server.getServerVersion();
        }
        else {
            FederationDriver.BootAddress info = FederationDriver.parseAddress(driver.getFederationBootFileName());
            // If it's no remote address, the local version must be requested.
            if (info == null) {
                return DriverFactory.getInstance().getMinetraVersion();
            }

            try {
                final String hostAddr = NetworkUtil.getHostAddressByName(info.getHost());
                ConnectionManager2 connectionManager = null;
                try {
                    connectionManager = new ConnectionManager2(driver, hostAddr, info.getPort(), info.isSsl(), factory);
                    final SocketConnection conn = connectionManager.newConnection();
                    return readVersionString(conn);
                }
                finally {
                    if (connectionManager != null) {
                        connectionManager.terminate();
                    }
                }
            }
            catch (IOException ioe) {
                throw new MinetraException(MinetraException.IO_ERROR, ioe);
            }
        }
    }

    /**
     * Protocol: write request code -1, check the reply status, then read a length-prefixed
     * sequence of chars. A length of 0 or less yields an empty string.
     */
    static String readVersionString(final SocketConnection conn) throws IOException {
        final StringBuilder result = new StringBuilder();
        conn.execute(new SocketConnection.ConnectionAction() {
            @Override
            public void perform(final SocketConnection.ConnectionStream io) throws IOException {
                // Request the server version:
                io.writeShort(-1);
                // Check the status of the reply:
                RemoteSession.statusDontGetStacktrace(io);
                int length = io.readInt();
                for (; length > 0; length--) {
                    result.append(io.readChar());
                }
            }
        });
        return result.toString();
    }
}
