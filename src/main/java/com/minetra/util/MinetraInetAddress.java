package com.minetra.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A good InetAddress finding algorithm, designed to overcome the issues that
 * the basic InetAddress.getLocalHost approach doesn't deal with.
 * 
 */
public final class MinetraInetAddress {
  
  // Static methods ---------------------------------------------------------
  
  private MinetraInetAddress() {
  }
  
  /**
   * @see InetAddress#getLocalHost()
   * Note that the implementation of this method will try to return a non-loopback address,
   * if one is available.
   */
  public static InetAddress getLocalHost() throws UnknownHostException {
    InetAddress hostAddress = null;
    
    // The standard lookup is tried first; its failure is not fatal because the interface scan
    // below may still find an address.
    try {
      hostAddress = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      // Ignore and go on
    }
    
    // A non-loopback address wins: the first one found on any interface is returned.
    if (hostAddress == null || hostAddress.isLoopbackAddress()) {
      for (InetAddress addr : getAllInetAddresses()) {
        if (!addr.isLoopbackAddress()) {
          return addr;
        }
        // Only when the lookup failed: keep the first address seen, even a loopback one, as a last
        // resort.
        if (hostAddress == null) {
          hostAddress = addr;
        }
      }
    }
    if (hostAddress != null) {
      return hostAddress;
    }
    
    // Reached only when the lookup failed and no interface has any address.
    throw new UnknownHostException("127.0.0.1");
  }
  
  /**
   * Tests if a given address is on the same host.
   *
   * @param addr address to test
   * @return true if addr is on the same host
   * @throws UnknownHostException if the host's address could not be resolved
   */
  public static boolean onSameHost(InetAddress addr)
    throws UnknownHostException {
    // Compares with every local interface address, loopback included, so a loopback address counts
    // as the same host.
    return getAllInetAddresses().contains(addr);
  }
  
  private static ArrayList<InetAddress> getAllInetAddresses()
    throws UnknownHostException {
    ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();
    Enumeration<NetworkInterface> nis = null;
    try {
      nis = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException ex) {
      // Interface enumeration errors become UnknownHostException, so callers handle a single
      // exception type.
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
}
