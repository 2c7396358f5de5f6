package com.minetra.adminclient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * An InetAddress factory which can handle multi-homed hosts, unlike
 * InetAddress.getLocalHost().
 * 
 */
public final class MinetraInetAddress {
	/**
	 * The constructor is private, so this class can't be instantiated.
	 */
	private MinetraInetAddress() {
	// Nothing to do.
	}

	/**
	 * Get the one and only the local hosts IP-address.
	 * In case the local host has more than one IP address, this method tries to pick one of them.
	 * 
	 * @return The local hosts IP address.
	 * @throws UnknownHostException The IP address of the local host could not be determined.
	 */
	public static InetAddress getLocalHost() throws UnknownHostException {
		// A failed lookup is treated like a loopback result. The first non-loopback interface
		// address wins; otherwise the first loopback address found is used. UnknownHostException
		// is thrown only when no address exists at all.
		InetAddress hostAddress = null;
		try {
			hostAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		// Ignore...
		}
		if (hostAddress == null || hostAddress.isLoopbackAddress()) {
			for (InetAddress addr : getAllInetAddresses()) {
				if (!addr.isLoopbackAddress()) {
					return addr;
				}
				// Only reached while the standard lookup has failed; a loopback result from that
				// lookup is kept over later loopback entries.
				if (hostAddress == null) {
					hostAddress = addr;
				}
			}
		}
		if (hostAddress != null) {
			return hostAddress;
		}
		throw new UnknownHostException("127.0.0.1");
	}

	/**
	 * Tests whether the given InetAddress belongs to the local host.
	 * 
	 * @param addr the address that should be tested.
	 * @return true if the address belongs to the local host.
	 */
	public static boolean onSameHost(InetAddress addr) throws UnknownHostException {
		// Compares addresses, not host names, against every interface address, loopback included.
		return MinetraInetAddress.getAllInetAddresses().contains(addr);
	}

	/**
	 * Get all IP addresses of the local host.
	 * 
	 * @return all local IP addresses.
	 */
	private static ArrayList<InetAddress> getAllInetAddresses() throws UnknownHostException {
		final ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();
		Enumeration<NetworkInterface> nis;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			// Reported as UnknownHostException so that callers handle a single exception type.
			throw new UnknownHostException("127.0.0.1");
		}
		while (nis.hasMoreElements()) {
			final NetworkInterface ni = nis.nextElement();
			final Enumeration<InetAddress> niAddrs = ni.getInetAddresses();
			while (niAddrs.hasMoreElements()) {
				addrs.add(niAddrs.nextElement());
			}
		}
		return addrs;
	}
}
