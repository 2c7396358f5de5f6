package com.minetra.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Utility class, includes methods to get local hosts InetAddress and to get InetAddress from given hostname.
 */
public final class NetworkUtil {
	private NetworkUtil() {
		// This should not be instantiated,
	}

	/**
	 *
	 * Returns InetAddress of localhost preferring not loopback address.
	 *
	 * @return InetAddress of localhost
	 * @exception UnknownHostException If no address was found or network interfaces could not be read.
	 */
	public static InetAddress getLocalHost() throws UnknownHostException {
		InetAddress hostAddress = null;

		try {
			// A resolver failure is ignored, and interface addresses become the fallback.
			hostAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {}
		if (hostAddress != null && !hostAddress.isLoopbackAddress()) {
			return hostAddress;
		}

		// The first non-loopback address in interface enumeration order wins. The resolver's
		// loopback result, or else the first loopback address seen, is kept as a last resort.
		ArrayList<InetAddress> addrs = getAllInetAddresses();
		for (InetAddress addr: addrs) {
			if (!addr.isLoopbackAddress()) {
				return addr;
			} else if (hostAddress == null) {
				hostAddress = addr;
			}
		}
		if (hostAddress != null) {
			return hostAddress;
		}
		// Reached only when the resolver failed and no interface has any address.
		throw new UnknownHostException("127.0.0.1");
	}

	/**
	 * Tests if given InetAddress is in the same host as the caller.
	 *
	 * @param addr InetAddress which we want to know is this the host that the caller class is running on.
	 * @return true if addr corresponds to this host, false if not
	 */
	public static boolean onSameHost(InetAddress addr) throws UnknownHostException {
		// InetAddress equality compares address bytes, so loopback addresses also count as this
		// host.
		return getAllInetAddresses().contains(addr);
	}

	/**
	 * Returns all addresses of all network interfaces of this host.
	 */
	private static ArrayList<InetAddress> getAllInetAddresses() throws UnknownHostException  {
		ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();

		Enumeration<NetworkInterface> nis;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			// Rethrown as UnknownHostException so callers handle one exception type; the
			// SocketException is not attached.
			throw new UnknownHostException("127.0.0.1");
		}
		while (nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			Enumeration<InetAddress> niAddrs = ni.getInetAddresses();
			while (niAddrs.hasMoreElements()) {
				addrs.add(niAddrs.nextElement());
			}
		}
		return addrs;
	}

	public static String getHostAddressByName(String host) throws UnknownHostException {
		return toHostAddress(InetAddress.getByName(host));
	}

	/**
	 * Converts Internet Address into host address represented by character string.
	 */
	public static String toHostAddress(InetAddress addr) {
		// Numeric text form; no reverse lookup is done.
		return addr.getHostAddress();
	}
}
