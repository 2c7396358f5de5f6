package com.minetra.federationset;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * SocketFactoryProxy proxies socket creation calls to a wrapped factory and
 * sends the initialization request on every socket it creates, with
 * TCP_NODELAY enabled.
 */
final class SocketFactoryProxy extends SocketFactory {
	private final SocketFactory factory;
	private final byte request;
	private final String name;
	private final MinetraFederationFactoryIf.PathMapper pathMapper;
	private final String replicationMaster;
	private final String replicationId;
	
	
	
	public SocketFactoryProxy(final SocketFactory factory, final byte request, final String name, final MinetraFederationFactoryIf.PathMapper pathMapper, final String replicationMaster, final String replicationId)
	{
		this.factory = factory;
		this.request = request;
		this.name = name;
		this.pathMapper = pathMapper;
		this.replicationMaster = replicationMaster;
		this.replicationId = replicationId;
	}

	
	/**
	 * Every socket this factory returns has already carried the initialization request. If the
	 * send throws, the IOException propagates and the caller never receives the socket.
	 */
	private void sendInitialization(final Socket socket) throws IOException {
		// Nagle's algorithm is disabled before the first write, so the small initialization
		// request goes out at once instead of waiting to be batched.
		socket.setTcpNoDelay(true);
		RemoteFederationSet.sendRequest(socket, false, request, name, pathMapper, replicationMaster, replicationId);
	}
	
	

	/**
	 * Wrap createSocket(host, port) and send the initialization request.
	 */
	public Socket createSocket(final String host, final int port) throws IOException {
		// Each overload follows the same order: create through the wrapped factory, initialize,
		// then return.
		final Socket socket = factory.createSocket(host, port);
		sendInitialization(socket);
		return socket;
	}

	/**
	 * Wrap createSocket(host, port, localHost, localPort) and send the initialization request.
	 */
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
			throws IOException {
		final Socket socket = factory.createSocket(host, port, localHost, localPort);
		sendInitialization(socket);
		return socket;
	}

	/**
	 * Wrap createSocket(host, port) and send the initialization request.
	 */
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		final Socket socket = factory.createSocket(host, port);
		sendInitialization(socket);
		return socket;
	}

	/**
	 * Wrap createSocket(host, port, localHost, localPort) and send the initialization request.
	 */
	public Socket createSocket(final InetAddress host, final int port, final InetAddress localHost, final int localPort)
			throws IOException {
		final Socket socket = factory.createSocket(host, port, localHost, localPort);
		sendInitialization(socket);
		return socket;
	}

}
