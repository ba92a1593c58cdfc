/*
 * Starts one node whose address list holds only itself and a coordinator on a second free port,
 * then sends coordinator commands to the node through Coordinator.send, which the tests expect to
 * return 0 when a command is accepted and 1 when it is refused. Each test uses its own pids and
 * ranges above the node's initial [0,1000], so the tests can share the static node and rangeCache
 * without clashing. The tests check each command's effect on the lock, tree and buffered-tree
 * handlers, on rangeCache and leases, and on the logs left in memcached.
 */
package edu.bellalia.dblab.itcomp.base;

import static org.junit.Assert.*;

import com.meetup.memcached.MemcachedClient;
import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.RangeData;
import edu.bellalia.dblab.itcomp.TestSupport;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.coordinator.Coordinator;
import edu.bellalia.dblab.itcomp.server.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/** The coordinator's commands (grant 7, revoke 9, bounds 12, merge 13) as a node serves them. */
public class CoordinatorCommandsTest {
	static ITComp node;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Memcached is emptied first, so the logs that revoke recovers come only from this run.
		TestSupport.flushMemcached();
		port = TestSupport.freePort();
		int coordPort = TestSupport.freePort();
		Coordinator.listen(coordPort);
		node = new ITComp(0, 1000, 4, 1, new String[] { TestSupport.localAddress() + ":" + port }, true, "itcomp",
				"127.0.0.1:" + coordPort, hc -> new int[] { hc }, true, true, false, false, null);
	}

	static int send(String cmd, String args) throws Exception {
		return Coordinator.send(cmd + " 127.0.0.1:" + port + " " + args);
	}

	static String range(RangeData r) {
		return r.getClient() + " " + r.getLower() + " " + r.getUpper();
	}

	@Test
	public void grant() throws Exception {
		// After the grant the node has a lock partition and a buffered tree for pid 10, and it
		// caches [2000,2099] as its own.
		assertEquals(0, send("grant", "10 2000 2099"));
		assertNotNull(ITCompServer.lockHandler.getPartitionLock(10));
		assertNotNull(ITCompServer.bufferedTreeHandler.getTreePartition(10));
		assertEquals(ITComp.myClientstr + " 2000 2099", range(ITComp.rangeCache.get(10)));
		assertTrue(node.acquireLeaseOnRange(2000, 2010, 1).get(10) >= 0);
		assertTrue(node.insertInterval(2000, 2010, "k"));
		assertEquals(1, node.overlappers(2000, 2099).size());
		// refused: a granted pid again (over its range or apart from it), the same range under another pid
		assertEquals(1, send("grant", "10 2050 2150"));
		assertEquals(1, send("grant", "10 2500 2599"));
		assertEquals(1, send("grant", "11 2000 2099"));
	}

	@Test
	public void revoke() throws Exception {
		assertEquals(0, send("grant", "20 3000 3099"));
		assertTrue(node.insertInterval(3000, 3010, "k") && node.insertBufferId(3005));
		// The upper bound 3098 does not match the granted 3099, so the revoke is refused; the
		// bounds must match exactly.
		assertEquals(1, send("revoke", "20 3000 3098"));
		int sid = ITCompServer.acquireLeaseOnRange(3000, 3010, 20, 1);
		// The extra fourth argument gives the address of the new owner that later lease requests
		// are pointed to.
		FutureTask<Integer> revoke = new FutureTask<>(() -> send("revoke", "20 3000 3099 127.0.0.9:9"));
		new Thread(revoke).start();
		Thread.sleep(500);
		// The lease taken just above on [3000,3010] keeps the revoke waiting.
		assertFalse(revoke.isDone());
		// a lease request meanwhile: -1 and the new owner
		SocketIO s = new SocketIO(new Socket("127.0.0.1", port));
		s.writeBytes(PacketFactory.createMessageRangeLease(Set.of(20), 3050, 3060, 0));
		ByteBuffer b = ByteBuffer.wrap(s.readBytes());
		// The reply gives pid 20 with -1 in place of a lease id, then a length-prefixed address, a
		// port and the revoked range, all checked below.
		assertArrayEquals(new int[] { 0, 1, 20, -1, 1 }, new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt() });
		byte[] ip = new byte[b.getInt()];
		b.get(ip);
		assertEquals("127.0.0.9:9 3000 3099", new String(ip) + ":" + b.getInt() + " " + b.getInt() + " " + b.getInt());
		s.closeAll();
		ITCompServer.releaseLeaseOnRange(3000, 3010, 20, sid);
		// Releasing the held lease lets the revoke finish with 0, after which all three handlers
		// have dropped pid 20.
		assertEquals(0, (int) revoke.get());
		assertNull(ITCompServer.lockHandler.getPartitionLock(20));
		assertNull(ITCompServer.treeHandler.getTreePartition(20));
		assertNull(ITCompServer.bufferedTreeHandler.getTreePartition(20));
		// its logs are in memcached
		MemcachedClient mc = new MemcachedClient("itcomp");
		TempPartition t = new TreePartition(20, 3000, 3099), bt = new BufferedTreePartition(20, 3000, 3099);
		// Fresh partitions recovered from memcached hold the tree interval at 3000 and the
		// buffered id 3005, so the revoke left both logs there.
		t.recover(mc);
		bt.recover(mc);
		assertEquals(3000, t.getAll().get(0).getLower());
		assertEquals(3005, bt.getAll().get(0).getLower());
	}

	@Test
	public void bounds() throws Exception {
		assertEquals(0, send("grant", "30 4000 4099"));
		// The old bounds 4000..4098 do not match the grant, so the bounds command is refused.
		assertEquals(1, send("bounds", "30 4000 4098 4050 4199"));
		assertEquals(1, send("bounds", "39 4000 4099 4050 4199")); // an unknown pid
		assertEquals(0, send("bounds", "30 4000 4099 4050 4199"));
		// Moving pid 30 to [4050,4199] leaves [4000,4049] uncached and makes 4150 resolve to pid
		// 30.
		assertEquals(ITComp.myClientstr + " 4050 4199", range(ITComp.rangeCache.get(30)));
		assertTrue(ITComp.rangeCache.searchAll(new Interval1D(4000, 4049)).isEmpty());
		assertEquals(30, ITComp.rangeCache.searchAll(new Interval1D(4150, 4150)).get(0).getPid());
	}

	@Test
	public void merge() throws Exception {
		// Each result is 0 or 1, so the sum is 0 only when both grants succeed.
		assertEquals(0, send("grant", "40 5000 5099") + send("grant", "41 5100 5199"));
		assertTrue(node.insertInterval(5000, 5010, "a") && node.insertInterval(5100, 5110, "b"));
		assertTrue(node.insertBufferId(5005) && node.insertBufferId(5150));
		// Pid 41 is revoked before the merge, so the merge takes 41's data from what was left
		// after the revoke.
		assertEquals(0, send("revoke", "41 5100 5199"));
		assertEquals(0, send("merge", "40 5000 5099 41 5100 5199"));
		// After the merge, pid 40 spans [5000,5199] and merged maps 41 to 40, so both intervals
		// and both buffer ids are found through 40.
		assertEquals(ITComp.myClientstr + " 5000 5199", range(ITComp.rangeCache.get(40)));
		assertEquals(40, ITComp.merged.get(41).getPid());
		assertEquals(2, node.overlappers(5000, 5199).size());
		assertEquals(Set.of(5005, 5150), node.getBufferIds(5000, 5199));
		// refused: the foreign range is cached under another pid than the one named
		ITComp.rangeCache.insert(new RangeData(new Interval1D(6000, 6099), "127.0.0.9:9", 60));
		assertEquals(0, send("grant", "50 5900 5999"));
		assertEquals(1, send("merge", "50 5900 5999 61 6000 6099"));
		// The refused merge leaves the foreign entry under pid 60 unchanged.
		assertEquals("127.0.0.9:9 6000 6099", range(ITComp.rangeCache.get(60)));
		assertEquals(1, send("merge", "59 5900 5999 61 6000 6099")); // an unknown pid
	}

	@Test
	public void lookupRetriedAfterGap() throws Exception {
		assertEquals(0, send("grant", "70 7000 7099") + send("grant", "72 7200 7299"));
		// The insert spans 7000..7299, which crosses the ungranted gap [7100,7199], so the lookup
		// cannot finish yet.
		FutureTask<Boolean> insert = new FutureTask<>(() -> node.insertInterval(7000, 7299, "k"));
		new Thread(insert).start();
		Thread.sleep(500);
		// while the lookup waits to retry, 70's range moves to pid 73 and the gap is granted
		assertEquals(0, send("revoke", "70 7000 7099") + send("grant", "73 7000 7099") + send("grant", "71 7100 7199"));
		// Once the gap is granted, the retried lookup covers the whole span and the insert
		// succeeds within 30 seconds.
		assertTrue(insert.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void leasesOnMovedPartitions() throws Exception {
		// 81, cached as another node's (this one over loopback), is merged into 80 while a lease on it waits
		assertEquals(0, send("grant", "80 8000 8099") + send("grant", "81 8100 8199") + send("revoke", "81 8100 8199"));
		ITComp.rangeCache.insert(new RangeData(new Interval1D(8100, 8199), "127.0.0.1:" + port, 81));
		FutureTask<Map<Integer, Integer>> lease = new FutureTask<>(() -> node.acquireLeaseOnRange(8100, 8110, 1));
		new Thread(lease).start();
		Thread.sleep(500);
		assertEquals(0, send("merge", "80 8000 8099 81 8100 8199"));
		// The lease that waited on 81 ends up keyed by 80, the pid it was merged into.
		assertEquals(Set.of(80), lease.get(30, TimeUnit.SECONDS).keySet());
		// a lease held on 90 while a grant over its range takes it from the cache
		assertEquals(0, send("grant", "90 9000 9099"));
		Map<Integer, Integer> l = node.acquireLeaseOnRange(9000, 9010, 1);
		// Grant 91's range [9050,9150] overlaps 90's range, yet the lease already held on 90 still
		// releases.
		assertEquals(0, send("grant", "91 9050 9150"));
		assertTrue(node.releaseLeaseOnRange(l, 9000, 9010));
	}
}
