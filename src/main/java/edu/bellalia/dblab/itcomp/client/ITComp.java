package edu.bellalia.dblab.itcomp.client;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.RangeData;
import edu.bellalia.dblab.intervaltree.RangeIntervalTree;
import edu.bellalia.dblab.itcomp.base.AsyncSocketServer;
import edu.bellalia.dblab.itcomp.base.PacketFactory;
import edu.bellalia.dblab.itcomp.base.SockIOPool;
import edu.bellalia.dblab.itcomp.base.SocketIO;
import edu.bellalia.dblab.itcomp.base.Utils;
import edu.bellalia.dblab.itcomp.server.BufferedTreePartition;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.TempPartition;
import edu.bellalia.dblab.itcomp.server.TreePartition;
import edu.bellalia.dblab.itcomp.stats.Stats;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Routes interval, buffer-id and lease operations over a partitioned integer domain. Partitions
 * this instance owns are served directly by ITCompServer; the rest are sent over pooled sockets to
 * the owning ITComp.
 */
public class ITComp {

	private int numOfPartitions;
	private int partitionSize;
	public static KeyHashCode hash;

	// Used by client to send request to servers.
	private static ConcurrentHashMap<String, SockIOPool> sockPools = new ConcurrentHashMap<String, SockIOPool>();
	/**
	 * Guards only the creation of new entries in sockPools.
	 */
	private static Semaphore poolsLock = new Semaphore(1);
	public static AtomicInteger syncCounter = new AtomicInteger(0);
	// range map for tracking merged ranges
	public static ConcurrentHashMap<Integer, RangeData> merged = new ConcurrentHashMap<Integer, RangeData>();
	/**
	 * Nanoseconds per millisecond.
	 */
	public static final long MILLIS_NANO = 1000000;
	private String[] itcomps;

	private static boolean MEASURE_COMPACTION = false;

	private static final AtomicInteger numInserts = new AtomicInteger(0);
	private static final AtomicInteger numOverlappers = new AtomicInteger(0);
	private static final AtomicInteger numDeletes = new AtomicInteger(0);
	private static final AtomicInteger numAcquireLeases = new AtomicInteger(0);
	private static final AtomicInteger numReleaseLeases = new AtomicInteger(0);

	public static String memcachePoolName;
	private MemcachedClient mc;
	// local cache for remote ranges
	// a subset of ranges in the coordinator

	public static String myClientstr;
	public static int myIndex;

	public static RangeIntervalTree rangeCache;

	final static Logger logger = Logger.getLogger(ITComp.class);

	/**
	 * Lease result meaning the pid's partition is already covered in the same request.
	 */
	private final static int PID_EXIST = -3;

	private final static String STATS_BUFFERED = "buffered";
	private final static String STATS_TREE_PARTITION = "interval tree";

	public static String coordinator;
	public static Thread compaction;
	public static ExecutorService parallelExecutor;
	public static boolean bufferedReplication;

	public ITComp(int itcompIndex, int domainSize, int numOfPartitions, int groupFactor, String[] itcomps,
			boolean stats, String poolName, String coord, KeyHashCode hc, boolean cacheTreeLogs,
			boolean cacheBufferLogs, boolean compactionThread, boolean bufferedReplication,
			ExecutorService parallelExecutor) {
		// These statics are overwritten by every constructor call, so all instances in one JVM
		// share the values of the last one built.
		myIndex = itcompIndex;
		rangeCache = new RangeIntervalTree();
		hash = hc;
		coordinator = coord;
		ITComp.bufferedReplication = bufferedReplication;
		ITComp.parallelExecutor = parallelExecutor;
		Stats.stats = stats;
		TreePartition.cacheLogs = cacheTreeLogs;
		BufferedTreePartition.cacheLogs = cacheBufferLogs;
		memcachePoolName = poolName;

		// if we are not caching anything, then we should not use memcache
		if (!cacheTreeLogs && !cacheBufferLogs) {
			// With neither log kind cached, mc stays null and null is what the local ITCompServer
			// calls receive.
			memcachePoolName = null;
		}

		if (memcachePoolName != null) {
			System.out.println("ITComp is caching logs");
			this.mc = new MemcachedClient(memcachePoolName);
		} else {
			System.out.println("ITComp is NOT caching logs");
		}

		if (Stats.stats)
			resetStats();
		this.itcomps = itcomps;
		// The listen port comes from this instance's own "host:port" entry in itcomps.
		int port = Integer.parseInt(this.itcomps[itcompIndex].split(":")[1]);

		// create worker threads
		// 10 is the number of worker threads. Can be changed
		@SuppressWarnings({ "unused", "rawtypes" })
		AsyncSocketServer asynServer = new AsyncSocketServer(this.itcomps.length, 10, port, RequestTokenWorker.class);
		this.numOfPartitions = numOfPartitions;
		// Integer division already truncates, so floor does nothing further; e.g. 1000 / 3 = 333.
		this.partitionSize = (int) Math.floor(domainSize / numOfPartitions);

		try {
			// Must be set before populateCache and the handshakes, which compare against it to
			// decide ownership and skip self.
			myClientstr = getFirstNonLoopbackAddress(true, false).getHostAddress() + ":" + port;
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		try {
			if (coordinator != null)
				handshakeCoord();
			populateCache(domainSize, groupFactor);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// handshake with all ITComps
		for (String itcomp : this.itcomps) {
			try {
				handShake(itcomp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Handshake completed");

		// compaction thread for ITComp client
		if (compactionThread) {
			// Pause between compaction passes: 60 s.
			long sleepmillis = 60 * 1000;
			boolean compactTree = true;
			compaction = startCompactionThread(poolName, sleepmillis, compactTree, cacheTreeLogs || cacheBufferLogs);
		}
	}

	// start a compaction thread in background
	private Thread startCompactionThread(String poolname, long sleepmillis, boolean compactTree, boolean cache) {
		CompactThread t = new CompactThread(ITCompServer.treeHandler.getPartitions(),
				ITCompServer.lockHandler.getPartitions(), poolname, sleepmillis, hash, compactTree, cache);
		System.out.println("Starting compaction thread...");
		Thread th = new Thread(t);
		th.start();
		return th;

	}

	// generate the intervals with partitions and fill the range cache with those
	// partitions
	private void populateCache(int domainSize, int groupFactor) {
		for (int i = 0; i < numOfPartitions; i++) {

			// groupFactor consecutive partitions go to the same server, round robin. With
			// groupFactor 2 and 3 servers, partitions 0-1 go to server 0, 2-3 to 1, 4-5 to 2 and
			// 6-7 back to 0. A groupFactor of 0 throws ArithmeticException.
			int idx = ((i / groupFactor) % itcomps.length);
			int pid = i; // for group partitioning irrelevant
			int lb = i * partitionSize;
			int ub = ((i + 1) * partitionSize) - 1;
			// The last partition takes the remainder and ends at domainSize inclusive. With
			// domainSize 1000 and 3 partitions: [0,332], [333,665], [666,1000].
			if (i == numOfPartitions - 1)
				ub = domainSize;
			rangeCache.insert(new RangeData(new Interval1D(lb, ub), itcomps[idx], pid));

			// Lock, tree and buffered tree structures are created only for partitions whose owner
			// string equals this instance's address exactly, including the port.
			if (itcomps[idx].equals(myClientstr)) {
				ITCompServer.lockHandler.addPartitionLock(pid);
				ITCompServer.treeHandler.addTree(pid, lb, ub);
				ITCompServer.bufferedTreeHandler.addTree(pid, lb, ub);
			}

		}
	}

	// send a handshake message to the coordinator
	private void handshakeCoord() throws IOException {
		System.out.println(myClientstr + " tries to connect to Coord:" + coordinator);
		byte[] bytes = PacketFactory.createMessageHandShakeCoord(myClientstr);

		SocketIO sock = getConnection(coordinator);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		// A non-zero reply is only printed; construction carries on.
		sockPools.get(coordinator).checkIn(sock);
		int res = buff.getInt();
		if (res == 0) {
			System.out.println("Handshake with Coord " + coordinator + " succeeded.");
		} else {
			System.out.println("Handshake with Coord " + coordinator + " failed.");
		}
	}

	private void resetStats() {
		numInserts.set(0);
		numOverlappers.set(0);
		numDeletes.set(0);
		numAcquireLeases.set(0);
		numReleaseLeases.set(0);
	}

	// send a handshake message to another ITComp; skipped for this one
	private void handShake(String itcomp) throws IOException {

		// Self is skipped, so only the other length-1 peers receive a handshake.
		if (itcomp.equals(myClientstr))
			return;

		System.out.println(myClientstr + "tries to connect to " + itcomp);
		byte[] bytes = PacketFactory.createMessageHandShake();

		SocketIO sock = getConnection(itcomp);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(itcomp).checkIn(sock);
		int res = buff.getInt();
		if (res == 0) {
			System.out.println("Handshake with " + itcomp + " succeeded.");
		} else {
			System.out.println("Handshake with " + itcomp + " failed.");
		}
	}

	/**
	 * Returns first non-loopback address on any interface on this machine.
	 *
	 * @param preferIpv4
	 *            true to preferIpv4 addresses
	 * @param preferIPv6
	 *            true to preferIPv6 addresses
	 * @return InetAddress or null if none found
	 * @throws SocketException
	 *             if we could not get a list of network interfaces.
	 */
	private static InetAddress getFirstNonLoopbackAddress(boolean preferIpv4, boolean preferIPv6)
			throws SocketException {
		// With (true, false) this returns the first non-loopback IPv4 address, in the order
		// interfaces are listed. With both false, the first non-loopback address of either kind is
		// returned.
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

		while (en.hasMoreElements()) {
			NetworkInterface i = en.nextElement();
			for (Enumeration<InetAddress> en2 = i.getInetAddresses(); en2.hasMoreElements();) {
				InetAddress addr = en2.nextElement();
				if (!addr.isLoopbackAddress()) {
					if (addr instanceof Inet4Address) {
						if (preferIPv6) {
							continue;
						}
						return addr;
					}
					if (addr instanceof Inet6Address) {
						if (preferIpv4) {
							continue;
						}
						return addr;
					}
				}
			}
		}
		return null;
	}

	// return a map where the key is the server and the value is a set of its
	// partitions
	private Map<String, Set<Integer>> getServers(int x, int y) {

		if (x > y) {
			logger.fatal("Expect x <= y");
			return null;
		}

		List<RangeData> ranges = rangeCache.searchAll(new Interval1D(x, y));

		Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();

		// store the results in map
		Collections.sort(ranges, RangeData.Comparators.LOWER);

		// Repeats until the cached ranges are contiguous, sleeping 10 s per attempt, so a range
		// that never becomes contiguous blocks the caller.
		boolean hasGap = checkResults(ranges, map);

		// retry only if there is a gap in the answer; a retry keeps nothing of the failed attempt
		while (hasGap) {
			ranges = contactCoord(x, y);
			Collections.sort(ranges, RangeData.Comparators.LOWER);
			map.clear();
			hasGap = checkResults(ranges, map);
		}
		return map;
	}

	/**
	 * Sleeps 10 s and then reads the local range cache again; no message is sent to the
	 * coordinator.
	 */
	private List<RangeData> contactCoord(int x, int y) {
		List<RangeData> ranges = null;
		try {
			Thread.sleep(10000);
			ranges = rangeCache.searchAll(new Interval1D(x, y));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ranges;
	}

	/**
	 * Ranges must be sorted by lower bound. Neighbours must touch exactly, e.g. [0,332] then
	 * [333,665]; any other difference counts as a gap. An empty list counts as a gap. Only gaps
	 * between returned ranges are checked, not whether the first and last ranges reach x and y.
	 */
	private boolean checkResults(List<RangeData> ranges, Map<String, Set<Integer>> map) {
		// initialization
		boolean hasGap = false;
		int lastmax = -1;
		boolean first = true;
		if (ranges.isEmpty())
			return true;
		for (RangeData range : ranges) {
			if (first) {
				first = false;
			} else {
				// should be 1 since they are sorted increasingly and should be
				// [x,+][+,+][+,y]
				// check for [x,+][+,y]
				if (range.getInterval().min - lastmax != 1) {
					hasGap = true;
					return hasGap;
				}
			}
			lastmax = range.getInterval().max;
			String s = range.getClient();
			Set<Integer> set = map.get(s);
			if (set == null) {
				set = new HashSet<Integer>();
				map.put(s, set);
			}
			set.add(range.getPid());
		}
		return hasGap;
	}

	/**
	 * Double-checked creation: lookups skip the semaphore, and creation rechecks under it so each
	 * server gets exactly one pool of 10 connections.
	 */
	private SocketIO getConnection(String server) {
		SockIOPool pool = sockPools.get(server);
		if (pool == null) {
			try {
				poolsLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pool = sockPools.get(server);
			if (pool == null) {
				pool = new SockIOPool(server, 10);
				sockPools.put(server, pool);
			}
			poolsLock.release();
		}
		return pool.getConnection();
	}

	private boolean isLocal(String server) {
		return server.equals(myClientstr);
	}

	public boolean insertBufferId(int bufId) throws IOException {
		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = getServers(bufId, bufId);

		String server = null;
		int pId = 0;

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}
		// A single-point interval [bufId,bufId] maps to one partition; if more came back, the loop
		// would keep the last key.
		assert (mapServers.size() == 1); // only one interval

		for (String key : mapServers.keySet()) {
			// there should exactly one partition per interval [y,y]
			// TODO: make this for buffer
			assert (mapServers.get(key).size() == 1);
			server = key;
			pId = mapServers.get(key).toArray(new Integer[0])[0];
		}

		// case of local
		if (isLocal(server)) {
			return ITCompServer.insertBufferId(pId, bufId, mc);
		}

		byte[] bytes = PacketFactory.createMessageInsertBufferId(pId, bufId);

		SocketIO sock = getConnection(server);
		sock.writeBytes(bytes);
		bytes = sock.readBytes();
		// The connection goes back to the pool before the reply is parsed; a leading int of 0
		// means success.
		sockPools.get(server).checkIn(sock);
		int res = ByteBuffer.wrap(bytes).getInt();
		if (res != 0) {
			return false;
		}
		return true;
	}

	public boolean deleteBufferId(int bufId) throws IOException {
		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = getServers(bufId, bufId);

		String server = null;
		int pId = 0;

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}
		assert (mapServers.size() == 1); // only one interval

		for (String key : mapServers.keySet()) {
			// there should exactly one partition per interval [y,y]
			// TODO: make this for buffer
			assert (mapServers.get(key).size() == 1);
			server = key;
			pId = mapServers.get(key).toArray(new Integer[0])[0];
		}

		// case of local
		if (isLocal(server)) {
			return ITCompServer.deleteBufferId(pId, bufId, mc);
		}

		byte[] bytes = PacketFactory.createMessageDeleteBufferId(pId, bufId);

		SocketIO sock = getConnection(server);
		sock.writeBytes(bytes);
		bytes = sock.readBytes();
		sockPools.get(server).checkIn(sock);
		int res = ByteBuffer.wrap(bytes).getInt();
		if (res != 0) {
			return false;
		}
		return true;
	}

	public Set<Integer> getBufferIds(int min, int max) throws IOException {
		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = getServers(min, max);

		Set<Integer> set = new HashSet<Integer>();

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}

		for (String server : mapServers.keySet()) {
			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					set.addAll(ITCompServer.getBufferIds(pId, min, max, mc));
				}
				continue;
			}

			// send the message to each server
			byte[] bytes = PacketFactory.createMessageGetBufferIds(mapServers.get(server), min, max);

			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			bytes = sock.readBytes();
			sockPools.get(server).checkIn(sock);
			ByteBuffer buff = ByteBuffer.wrap(bytes);
			int res = buff.getInt();
			if (res == 0) {
				// A non-zero status adds nothing from that server and is not logged.
				int size = buff.getInt();
				for (int i = 0; i < size; i++) {
					set.add(buff.getInt());
				}
			}
		}

		return set;
	}

	public boolean insertInterval(int x, int y, String scanKey) throws IOException {

		if (Stats.stats)
			numInserts.incrementAndGet();
		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}

		boolean success = true;
		for (String server : mapServers.keySet()) {
			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					boolean res = ITCompServer.insertInterval(x, y, pId, scanKey, mc);
					if (!res)
						success = false;
				}
				continue;
			}

			// send the message to each server
			byte[] bytes = PacketFactory.createMessageInsertInterval(mapServers.get(server), x, y, scanKey);

			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			bytes = sock.readBytes();
			sockPools.get(server).checkIn(sock);
			int res = ByteBuffer.wrap(bytes).getInt();
			if (res != 0) {
				logger.fatal(String.format("Error in inserting interval [%s,%s] %s", x, y, scanKey));
				success = false;
			}
		}
		return success;
	}

	public List<IntervalData> overlappers(int x, int y) throws IOException {

		if (Stats.stats)
			numOverlappers.incrementAndGet();

		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}

		List<IntervalData> list = new LinkedList<IntervalData>();

		for (String server : mapServers.keySet()) {
			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					list.addAll(ITCompServer.overlappers(x, y, pId, mc));
				}
				continue;
			}

			// send the message to each server
			byte[] bytes = PacketFactory.createMessageOverlappers(mapServers.get(server), x, y);

			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			bytes = sock.readBytes();
			sockPools.get(server).checkIn(sock);
			ByteBuffer buff = ByteBuffer.wrap(bytes);
			// This reply has no status code: a count, then per interval min, max, key count and
			// each key as a length-prefixed byte string.
			int size = buff.getInt();
			for (int i = 0; i < size; i++) {
				// read response for every interval and its keys
				int min = buff.getInt();
				int max = buff.getInt();
				Interval1D interval = new Interval1D(min, max);
				IntervalData idata = new IntervalData(interval);
				int ksize = buff.getInt();
				for (int j = 0; j < ksize; j++) {
					byte[] kbytes = new byte[buff.getInt()];
					buff.get(kbytes);
					String key = Utils.getStringFromBytes(kbytes);
					idata.addKey(key);
				}
				list.add(idata);
			}

		}
		return list;
	}

	public boolean deleteInterval(int x, int y) throws IOException {

		if (Stats.stats)
			numDeletes.incrementAndGet();

		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}

		boolean success = true;

		for (String server : mapServers.keySet()) {

			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					IntervalData idata = ITCompServer.deleteInterval(x, y, pId, mc);
					if (idata == null)
						success = false;
				}
				continue;
			}

			// send the message to each server
			byte[] bytes = PacketFactory.createMessageDeleteInterval(mapServers.get(server), x, y);

			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
			sockPools.get(server).checkIn(sock);
			int res = buff.getInt();
			if (res != 0) {
				logger.fatal(String.format("Error in deleting interval [%s,%s]", x, y));
				success = false;
			}
		}
		return success;
	}

	public Map<Integer, Integer> acquireLeaseOnRange(int a, int b, int mode) throws IOException {

		if (Stats.stats)
			numAcquireLeases.incrementAndGet();
		return acquireLeaseOnRange(a, b, mode, null, -1);
	}

	/**
	 * @param a
	 *            lower bound
	 * @param b
	 *            upper bound
	 * @param mode
	 *            lease mode
	 * @param requestedClient
	 *            used when client is revoked and not granted.
	 * @param requestedPid
	 *            used when client is revoked and not granted.
	 * @return map from pid to lease
	 * @throws IOException
	 */
	public Map<Integer, Integer> acquireLeaseOnRange(int a, int b, int mode, String requestedClient, int requestedPid)
			throws IOException {

		// find the servers responsible for the interval
		Map<String, Set<Integer>> mapServers = null;

		// With requestedClient set, the range lookup is skipped and exactly one pid is sent to
		// that client; handleRevoked_NotGranted uses this to retry.
		if (requestedClient == null)
			mapServers = getServers(a, b);
		else {
			mapServers = new HashMap<String, Set<Integer>>();
			HashSet<Integer> id = new HashSet<Integer>();
			id.add(requestedPid);
			mapServers.put(requestedClient, id);
		}

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}

		// contact the servers in sorted order so that concurrent requests
		// acquire leases in the same order
		String[] servers = mapServers.keySet().toArray(new String[0]);
		Arrays.sort(servers);

		// create a map from pId to status
		Map<Integer, Integer> leases = new HashMap<Integer, Integer>();

		for (String server : servers) {

			if (isLocal(server)) {

				// create a new map to save the leases for pIds in the local
				// server
				for (int pId : mapServers.get(server)) {
					int lease = ITCompServer.acquireLeaseOnRange(a, b, pId, mode);
					if (lease == -1) {// revoked
						// TODO: wait for new notification from coordinator -- add a coordinator
						RangeData r = getRevokedInfo(pId);
						String client = null;
						if (r != null)
							client = r.getClient();
						int[] pid_lease = handleRevoked_NotGranted(a, b, mode, client, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];
					}

					// Codes: -1 revoked, -2 not granted, PID_EXIST (-3) means the pid merged into
					// one already in this request; any other value is the lease kept per pid.
					if (lease == -2) {// not granted
						// try to find the new place
						int[] pid_lease = handleRevoked_NotGranted(a, b, mode, null, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];
					}
					if (lease != PID_EXIST)
						leases.put(pId, lease);
				}
				continue;
			} // end if local

			// remote
			// send the message to each server
			Set<Integer> pidList = mapServers.get(server);
			byte[] bytes = PacketFactory.createMessageRangeLease(pidList, a, b, mode);

			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
			sockPools.get(server).checkIn(sock);

			int code = buff.getInt();
			if (code == 0) {
				// first nominal code
				int size = buff.getInt();
				for (int i = 0; i < size; i++) {
					int pId = buff.getInt();
					int lease = buff.getInt();
					if (lease == -1) {// revoked
										// TODO: wait for new notification from
										// coordinator & get the new server
						int provided = buff.getInt();
						String client = null;
						if (provided == 1) {
							byte[] ipbytes = new byte[buff.getInt()];
							buff.get(ipbytes);
							String ip = Utils.getStringFromBytes(ipbytes);
							int port = buff.getInt();
							client = ip + ":" + port;
							int lb = buff.getInt();
							int ub = buff.getInt();
							rangeCache.insert(new RangeData(new Interval1D(lb, ub), client, pId));
						}

						// revoked
						int[] pid_lease = handleRevoked_NotGranted(a, b, mode, client, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];

					}

					// This is checked after the revoked branch on purpose: a retried revoked lease
					// can itself come back as -2 and is then retried again.
					if (lease == -2) {// not granted
						int[] pid_lease = handleRevoked_NotGranted(a, b, mode, null, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];
					}

					if (lease != PID_EXIST)
						leases.put(pId, lease);
				}
				continue;
			}
			// handle error: give back the leases granted so far and fail the request
			logger.fatal("Server replied with error " + code);
			releaseLeaseOnRange(leases, a, b);
			throw new IOException("Server " + server + " replied with error " + code);
		}

		return leases;
	}

	// update the cache and try locking this resource range again
	private int[] handleRevoked_NotGranted(int a, int b, int mode, String client, int pId, String oldClient,
			Map<String, Set<Integer>> mapServers) throws IOException {
		int[] pid_lease = new int[2];
		pid_lease[0] = pId;
		if (client == null) {
			// wait until the cached range points to a different client
			RangeData range = rangeCache.get(pId);
			if (range == null || range.getClient().equals(oldClient)) {
				range = contactCoord(pId);
			}
			client = range.getClient();

			// if PID changed
			if (range.getPid() != pId) {
				System.out.println("PID " + pId + " changed to " + range.getPid());
				pId = range.getPid();
				pid_lease[0] = pId;
				// The partition was absorbed under a new pid. If that pid is already among this
				// request's pids for its owner, PID_EXIST is returned so the caller drops the
				// entry instead of leasing the same partition twice. An owner not contacted in
				// this request has none.
				if (mapServers.getOrDefault(range.getClient(), Collections.emptySet()).contains(pId)) {
					// just stop trying!
					System.out.println("PID " + pId + " already in the list");
					pid_lease[1] = PID_EXIST;
					return pid_lease; // stop
				}

			}
		}

		// try again
		Map<Integer, Integer> map = acquireLeaseOnRange(a, b, mode, client, pId);
		// only one lease is expected
		assert (map.size() == 1) : "expecting one lease for pid=" + pId + " but got " + map.size() + " leases";
		// put the potentially different lease in the original map
		pid_lease[1] = map.values().iterator().next();

		return pid_lease;

	}

	/**
	 * Polls every second until pId is found, checking the range cache first and then the merged
	 * map; it blocks for as long as the pid is in neither. A pid already cached returns after one
	 * second even if its owner is unchanged. Interruption returns null.
	 */
	private RangeData contactCoord(int pId) {
		try {
			Thread.sleep(1000);
			RangeData range = rangeCache.get(pId);
			while (range == null) {
				Thread.sleep(1000);
				range = rangeCache.get(pId);
				if (range == null)// check in merged
					range = merged.get(pId);
			}
			return range;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static RangeData getRevokedInfo(Integer pid) {
		return rangeCache.get(pid);
	}

	/**
	 * This releases lease on ranges.
	 * 
	 * @param leases
	 *            Map from pid -> lease.
	 * @throws IOException
	 */
	public boolean releaseLeaseOnRange(Map<Integer, Integer> leases, int a, int b) throws IOException {

		if (Stats.stats)
			numReleaseLeases.incrementAndGet();

		// find the list of partitions per server
		Map<String, Map<Integer, Integer>> mapServers = new HashMap<String, Map<Integer, Integer>>();
		// Leases are grouped by each pid's current owner in the range cache. A pid missing from
		// the cache has no owner to release at and is skipped.
		for (Integer pId : leases.keySet()) {
			if (rangeCache.get(pId) == null) {
				System.out.println("pid:" + pId + " is null");
				continue;
			}
			String s = rangeCache.get(pId).getClient();
			Map<Integer, Integer> set = mapServers.get(s);
			if (set == null) {
				set = new HashMap<Integer, Integer>();
				mapServers.put(s, set);
			}
			set.put(pId, leases.get(pId));
		}

		for (String server : mapServers.keySet()) {
			if (isLocal(server)) {
				// execute the functionality for the local partitions
				Map<Integer, Integer> pIdMap = mapServers.get(server);
				for (int pId : pIdMap.keySet())
					ITCompServer.releaseLeaseOnRange(a, b, pId, pIdMap.get(pId));
				continue;
			}

			// send the message to each server
			byte[] bytes = PacketFactory.createMessageRangeUnlease(mapServers.get(server), a, b);

			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
			sockPools.get(server).checkIn(sock);
			if (buff.getInt() != 0) {
				logger.fatal(String.format("Fail to release lease for [%s,%s] at server %s", a, b, server));
			}
		}
		// Always returns true; failures at remote servers are only logged.
		return true;
	}

	// 1- send to everyone and wait
	public void sync() {
		for (String itcomp : this.itcomps) {
			try {
				sendSyncMessage(itcomp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		while (syncCounter.get() < this.itcomps.length - 1) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Only this barrier's messages are taken off, so a peer's next one (e.g. its shutdown) counts.
		syncCounter.addAndGet(-(this.itcomps.length - 1));
	}

	public void shutdown() {
		for (String itcomp : this.itcomps) {

			try {
				System.out.println(myClientstr + " tries to connect to " + itcomp);
				sendSyncMessage(itcomp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		while (syncCounter.get() < this.itcomps.length - 1) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The socket server stops only after the barrier, so peers can still reach this one until
		// all have synced.
		AsyncSocketServer.shutdown();

		// MEASURE_COMPACTION is false and never assigned in this class, so flushing and every
		// measurement block below are skipped. Flushing comes before stopping compaction so that
		// buffered logs are in memcached when measured.
		if (MEASURE_COMPACTION)
			flushAllBufferedLogs();

		CompactThread.requestStop();
		if (compaction != null) {
			System.out.println("waiting for compaction thread...");
			try {
				compaction.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mc != null && MEASURE_COMPACTION) {
			// first measure how long it will take to construct my partitions
			System.out.println("###Doing for My Partitions###");
			HashSet<Integer> partitions = new HashSet<Integer>();
			for (int i : ITCompServer.treeHandler.getPartitions().keySet()) {
				partitions.add(i);
			}
			// tree
			String type = STATS_TREE_PARTITION;
			measureTreeConstructTime(type, partitions);
			// buffered
			type = STATS_BUFFERED;
			measureTreeConstructTime(type, partitions);
			// compaction

			CompactThread ct = new CompactThread(null, null, memcachePoolName, 0, hash, true, true); // compact
																										// everything

			measureCompactionTime(type, ct, partitions);
			// buffered
			type = STATS_BUFFERED;
			measureTreeConstructTime(type, partitions);
		}

		// only the first ITComp measures all partitions
		if (myIndex == 0 && mc != null && MEASURE_COMPACTION) {

			// ALL TOGETHER
			System.out.println("###Doing for ALL###");
			HashSet<Integer> partitions = new HashSet<Integer>();
			for (int i = 0; i < numOfPartitions; i++) {
				partitions.add(i);
			}
			String type = STATS_TREE_PARTITION;
			measureTreeConstructTime(type, partitions);
			// buffered
			type = STATS_BUFFERED;
			measureTreeConstructTime(type, partitions);
			// compaction
			CompactThread ct = new CompactThread(null, null, memcachePoolName, 0, hash, true, true); // compact
																										// everything

			measureCompactionTime(type, ct, partitions);
			// buffered
			type = STATS_BUFFERED;
			measureTreeConstructTime(type, partitions);
			return;

		}

	}

	// this function will compact the logs in mc and then measure the compaction time
	private void measureCompactionTime(String type, CompactThread ct, HashSet<Integer> partitions) {
		System.out.println("############################################################");
		System.out.println("Doing compaction for:" + type);
		long st = System.nanoTime();
		int totalKeptDeletes = 0;
		int maxHashmap = 0;
		int res[] = null;
		LockPartition l = new LockPartition();
		HashMap<String, Integer> compactDeletes = new HashMap<String, Integer>();
		for (int i : partitions) {
			TempPartition p;
			if (type.equals(STATS_BUFFERED))
				p = new BufferedTreePartition(i, 0, 0);
			else
				p = new TreePartition(i, 0, 0);
			// replay and compact & delete
			res = ct.compactLogs(p, l, compactDeletes, true);
			// keep the max for hashmap
			if (res[0] > maxHashmap)
				maxHashmap = res[0];
			totalKeptDeletes += res[1];
		}
		long et = System.nanoTime();
		// This is long division, so time is cut to whole ms before becoming a double: 2,500,000 ns
		// gives 2.0.
		double durationMillis = (et - st) / ITComp.MILLIS_NANO;

		System.out.println(String.format(
				"Compaction took %.2f ms, Max Hashmap=%d, total kept deletes=%d, number of deleted logs=%d",
				durationMillis, maxHashmap, totalKeptDeletes, ct.deletedlogsCount));
	}

	// measuring how many logs it takes for to construct the tree
	private void measureTreeConstructTime(String type, HashSet<Integer> partitions) {
		System.out.println("############################################################");
		System.out.println("Measuring the time to construct all subranges for " + type);
		HashMap<Integer, Double> times = new HashMap<Integer, Double>();
		HashMap<Integer, Long> logs = new HashMap<Integer, Long>();
		HashMap<Integer, Long> lbns = new HashMap<Integer, Long>();
		HashMap<Integer, TempPartition> trees = new HashMap<Integer, TempPartition>();
		long totalLogsCount = 0;
		long lbnCount = 0;
		long totalPayloads = 0;
		long totalmaxlbn = 0;
		long stAll = System.nanoTime();
		for (int i : partitions) {
			TempPartition p;
			if (type.equals(STATS_BUFFERED))
				p = new BufferedTreePartition(i, 0, 0);
			else
				p = new TreePartition(i, 0, 0);
			long stItem = System.nanoTime();
			// recover returns {log count, batch count, payload bytes} for the partition rebuilt
			// from memcached.
			long results[] = p.recover(mc);
			long etItem = System.nanoTime();
			long logsCount = results[0];
			lbnCount = results[1];

			totalPayloads += results[2];
			totalmaxlbn += lbnCount;
			totalLogsCount += logsCount;
			trees.put(i, p);
			double durationMillis = (etItem - stItem) / ITComp.MILLIS_NANO;
			times.put(i, durationMillis);
			logs.put(i, logsCount);
			lbns.put(i, lbnCount);
		}
		long etAll = System.nanoTime();
		double durationMillis = (etAll - stAll) / ITComp.MILLIS_NANO;
		int totalKeys = 0;
		for (int i : partitions) {
			int numKeys = trees.get(i).getAll().size();
			// Key counts are compared only for partitions this instance owns; ownership is checked
			// against treeHandler for both types.
			if (ITCompServer.treeHandler.getTreePartition(i) != null) {
				TempPartition tree = null;
				if (type.equals(STATS_BUFFERED))
					tree = ITCompServer.bufferedTreeHandler.getTreePartition(i);
				else
					tree = ITCompServer.treeHandler.getTreePartition(i);

				int orgNumKeys = tree.getAll().size();
				if (numKeys != orgNumKeys)
					System.out.println(String.format(
							"STATS ERROR: partition %d is constructed with %d keys while the orginal has %d keys ", i,
							numKeys, orgNumKeys));
			}

			totalKeys += numKeys;
		}
		System.out.println(String.format("Constructing All trees took %.2f ms, %d logs, %d batches, %.2f MB payload",
				durationMillis, totalLogsCount, totalmaxlbn, totalPayloads / (1024.0 * 1024.0)));
		System.out.println("Total Keys:" + totalKeys);
	}

	private void flushAllBufferedLogs() {
		if (mc != null)
			for (int p : ITCompServer.treeHandler.getPartitions().keySet()) {
				TempPartition tree = ITCompServer.treeHandler.getTreePartition(p);
				TempPartition bufferedTree = ITCompServer.bufferedTreeHandler.getTreePartition(p);
				tree.flushALLBuffer(mc);
				bufferedTree.flushALLBuffer(mc);
			}

	}

	private void sendSyncMessage(String itcomp) throws IOException {
		// Self is skipped, which is why the barrier waits for length-1 peers.
		if (itcomp.equals(myClientstr))
			return;
		byte[] bytes = PacketFactory.createMessageSync();

		SocketIO sock = getConnection(itcomp);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(itcomp).checkIn(sock);
		int res = buff.getInt();
		if (res == 0) {
			System.out.println("Sync message with " + itcomp + " succeeded.");
		} else {
			System.out.println("Sync message with " + itcomp + " failed.");
		}

	}

	/**
	 * Returns null when stats are disabled.
	 */
	public static JSONObject getStats() {
		if (!Stats.stats) // stats not enabled
			return null;

		JSONObject jobj = new JSONObject();
		jobj.put("itcomp_num_tree_partitions", ITCompServer.getNumOfTreePartitions());
		jobj.put("itcomp_num_lock_partitions", ITCompServer.getNumOfLockPartitions());
		jobj.put("itcomp_num_inserts", numInserts.get());
		jobj.put("itcomp_num_overlappers", numOverlappers.get());
		jobj.put("itcomp_num_delete", numDeletes.get());
		jobj.put("itcomp_num_leases_acquired", numAcquireLeases.get());
		jobj.put("itcomp_num_leases_released", numReleaseLeases.get());
		jobj.put("tree", ITCompServer.getTreeStats());
		jobj.put("lock", ITCompServer.getLockStats());

		return jobj;
	}
}
