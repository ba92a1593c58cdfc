// Stand-in for the IQ-lease memcached client (com.meetup.memcached.MemcachedClient), written for
// this project over spymemcached and a real memcached server.
package com.meetup.memcached;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CachedData;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.transcoders.Transcoder;

/**
 * Memcached access with hc-addressed keys and IQ sessions. The servers come from the system
 * property itcomp.memcached (comma-separated host:port, default 127.0.0.1:11211); the pool name is
 * not used. A key given with hc is stored as "hc:key" on server floorMod(hc, servers); the lease
 * on it is the item "Lhc:key" holding the session id. Connections are shared by the process.
 * The boolean arguments are not used: nothing in the callers depends on them.
 */
public class MemcachedClient {
	private static final String SERVERS_PROPERTY = "itcomp.memcached";
	// a lease outlives its holder by at most this long
	private static final int LEASE_SECONDS = 5;

	private static final String[] servers = System.getProperty(SERVERS_PROPERTY, "127.0.0.1:11211").split(",");
	private static final Map<String, net.spy.memcached.MemcachedClient> clients = new ConcurrentHashMap<>();
	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

	// byte[] stored as they are, so that append concatenates
	private static final Transcoder<Object> RAW = new Transcoder<Object>() {
		public boolean asyncDecode(CachedData d) {
			return false;
		}

		public CachedData encode(Object o) {
			return new CachedData(0, (byte[]) o, CachedData.MAX_SIZE);
		}

		public Object decode(CachedData d) {
			return d.getData();
		}

		public int getMaxSize() {
			return CachedData.MAX_SIZE;
		}
	};

	// daemon IO threads, so that a program ends without closing the connections
	private static final ConnectionFactory factory = new ConnectionFactoryBuilder().setDaemon(true).setTranscoder(RAW).build();

	/** One session's leases and pending swaps, by hc. */
	private static class Session {
		final Map<Integer, Set<String>> leases = new HashMap<>();
		final Map<Integer, Map<String, byte[]>> swaps = new HashMap<>(); // a null value deletes the key
		final Map<String, Integer> readHc = new HashMap<>(); // hc each key was read with
	}

	public MemcachedClient(String poolName) { }

	/** The values found, each key looked up with hc = key.hashCode(). */
	public Map<String, Object> getMulti(String[] keys) {
		Map<Integer, List<String>> byServer = new HashMap<>();
		for (String key : keys) {
			byServer.computeIfAbsent(Math.floorMod(key.hashCode(), servers.length), s -> new ArrayList<>()).add(name(key, key.hashCode()));
		}
		Map<String, Object> found = new HashMap<>();
		for (Map.Entry<Integer, List<String>> e : byServer.entrySet()) {
			found.putAll(server(e.getKey()).getBulk(e.getValue()));
		}
		Map<String, Object> result = new HashMap<>();
		for (String key : keys) {
			Object v = found.get(name(key, key.hashCode()));
			if (v != null) {
				result.put(key, v);
			}
		}
		return result;
	}

	public CLValue ewget(String key, Integer hc) throws IOException {
		return new CLValue(get(key, hc, false));
	}

	/** Stores value only when key is absent and not leased. */
	public void iqset(String key, byte[] value, Integer hc) throws IOException, IQException {
		net.spy.memcached.MemcachedClient c = server(hc);
		if (c.get(lease(key, hc)) != null || !done(c.add(name(key, hc), 0, value))) {
			throw new IQException("iqset rejected: " + key);
		}
	}

	public String generateSID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Takes the lease on key for sid and returns its value. When another session holds the lease,
	 * sid is aborted (leases released, swaps dropped) and IQException is thrown.
	 */
	public CLValue ewread(String sid, String key, Integer hc, boolean unused) throws IQException {
		Session s = sessions.computeIfAbsent(sid, k -> new Session());
		net.spy.memcached.MemcachedClient c = server(hc);
		byte[] id = sid.getBytes();
		if (!done(c.add(lease(key, hc), LEASE_SECONDS, id)) && !Arrays.equals(id, (byte[]) c.get(lease(key, hc)))) {
			abort(sid);
			throw new IQException("lease held by another session: " + key);
		}
		s.leases.computeIfAbsent(hc, h -> new HashSet<>()).add(key);
		s.readHc.put(key, hc);
		return new CLValue(c.get(name(key, hc)));
	}

	/** Records the new value of key for sid's commit on hc; null deletes the key. */
	public void ewswap(String sid, String key, Integer hc, byte[] value) throws IQException {
		sessions.computeIfAbsent(sid, k -> new Session()).swaps.computeIfAbsent(hc, h -> new HashMap<>()).put(key, value);
	}

	public void ewswap(String sid, String key, Integer hc, byte[] value, boolean unused) throws IQException {
		ewswap(sid, key, hc, value);
	}

	/** As the 4-argument form, on the hc that sid read key with. */
	public void ewswap(String sid, String key, byte[] value) throws IQException {
		Session s = sessions.get(sid);
		Integer hc = s == null ? null : s.readHc.get(key);
		if (hc == null) {
			throw new IQException("key not read in session: " + key);
		}
		ewswap(sid, key, hc, value);
	}

	/** Writes sid's swaps on hc and releases its leases there. */
	public void ewcommit(String sid, Integer hc, boolean unused) throws IQException {
		Session s = sessions.get(sid);
		if (s == null) {
			return;
		}
		net.spy.memcached.MemcachedClient c = server(hc);
		Map<String, byte[]> swaps = s.swaps.remove(hc);
		if (swaps != null) {
			for (Map.Entry<String, byte[]> e : swaps.entrySet()) {
				if (e.getValue() == null) {
					done(c.delete(name(e.getKey(), hc)));
				} else {
					done(c.set(name(e.getKey(), hc), 0, e.getValue()));
				}
			}
		}
		release(hc, s.leases.remove(hc));
		if (s.leases.isEmpty() && s.swaps.isEmpty()) {
			sessions.remove(sid);
		}
	}

	/** memcached append: false when key is missing or the item would grow past the size limit. */
	public boolean append(String key, Integer hc, byte[] value, boolean unused) throws IOException {
		return done(server(hc).append(name(key, hc), value));
	}

	public Object get(String key, Integer hc, boolean unused) throws IOException {
		return server(hc).get(name(key, hc));
	}

	public boolean set(String key, Object value, Integer hc, boolean unused) throws IOException {
		return done(server(hc).set(name(key, hc), 0, value));
	}

	public boolean delete(String key, Integer hc) throws IOException {
		return done(server(hc).delete(name(key, hc)));
	}

	private static void abort(String sid) {
		Session s = sessions.remove(sid);
		for (Map.Entry<Integer, Set<String>> e : s.leases.entrySet()) {
			release(e.getKey(), e.getValue());
		}
	}

	private static void release(Integer hc, Set<String> keys) {
		if (keys != null) {
			for (String key : keys) {
				done(server(hc).delete(lease(key, hc)));
			}
		}
	}

	private static String name(String key, int hc) {
		return hc + ":" + key;
	}

	private static String lease(String key, int hc) {
		return "L" + name(key, hc);
	}

	private static net.spy.memcached.MemcachedClient server(int hc) {
		return clients.computeIfAbsent(servers[Math.floorMod(hc, servers.length)].trim(), addr -> {
			try {
				return new net.spy.memcached.MemcachedClient(factory, AddrUtil.getAddresses(addr));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	// the outcome of a store or delete; a server error counts as not done
	private static boolean done(Future<Boolean> f) {
		try {
			return f.get();
		} catch (InterruptedException | ExecutionException e) {
			return false;
		}
	}
}
