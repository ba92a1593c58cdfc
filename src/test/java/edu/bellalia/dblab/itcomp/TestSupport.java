package edu.bellalia.dblab.itcomp;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

/** Shared by the tests: a node's own address, a free port, and an empty memcached. */
public class TestSupport {

	/** The address a node takes as its identity: its first non-loopback IPv4 address. */
	public static String localAddress() throws IOException {
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(i.getInetAddresses()))
				if (!a.isLoopbackAddress() && a instanceof Inet4Address)
					return a.getHostAddress();
		throw new IOException("no non-loopback IPv4 address");
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Empties the memcached server on 127.0.0.1:11211, so that no earlier test's logs remain. */
	public static void flushMemcached() throws Exception {
		net.spy.memcached.MemcachedClient c = new net.spy.memcached.MemcachedClient(
				new InetSocketAddress("127.0.0.1", 11211));
		try {
			c.flush().get();
		} finally {
			c.shutdown();
		}
	}
}
