/*
 * Socket factory wrapper that performs a request handshake on every socket it creates. The wrapped
 * factory opens the connection, then the request byte, name, path mapper and replication settings
 * are sent and the reply is awaited before the socket is handed out. The socket stays open for the
 * caller afterwards.
 */
package com.minetra.federationset;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/*package*/ final class RequestSocketFactory extends SocketFactory {

    private final SocketFactory factory;
    private final byte request;
    private final String name;
    private final MinetraFederationFactoryIf.PathMapper pathMapper;
    private final String replicationMaster;
    private final String replicationId;

    public RequestSocketFactory(SocketFactory factory, byte request, String name, MinetraFederationFactoryIf.PathMapper pathMapper, String replicationMaster, String replicationId) {
        this.factory = factory;
        this.request = request;
        this.name = name;
        this.pathMapper = pathMapper;
        this.replicationMaster = replicationMaster;
        this.replicationId = replicationId;
    }

    private void configureSocket(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        // The handshake reply is discarded. An error reply closes the socket and is thrown from
        // createSocket, so callers never receive a socket that was refused.
        RemoteFederationFactory.sendRequest(socket, false, request, name, pathMapper, replicationMaster, replicationId);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        final Socket socket = factory.createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        final Socket socket = factory.createSocket(host, port, localAddress, localPort);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        final Socket socket = factory.createSocket(address, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        final Socket socket = factory.createSocket(address, port, localAddress, localPort);
        configureSocket(socket);
        return socket;
    }
}
