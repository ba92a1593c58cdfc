/*
 * Tests the client calls against one node that owns all four partitions: interval insert, overlap
 * and delete, leases, buffer ids, and the stats JSON.
 */
package edu.bellalia.dblab.itcomp.client;

import static org.junit.Assert.*;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.TestSupport;
import edu.bellalia.dblab.itcomp.server.ITCompServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** One node, partitions [0,249] [250,499] [500,749] [750,1000], all local. */
public class ITCompLocalTest {
	private static ITComp node;

	@BeforeClass
	public static void start() throws Exception {
		String me = TestSupport.localAddress() + ":" + TestSupport.freePort();
		node = new ITComp(0, 1000, 4, 1, new String[] { me }, true, "itcomp", null, hc -> new int[] { hc },
				false, false, false, false, null);
	}

	@AfterClass
	public static void stop() {
		node.shutdown();
	}

	@Test
	public void intervals() throws Exception {
		// [200,300] crosses partitions 0 and 1, so a full-range query returns two entries, while
		// [300,400] finds one.
		assertTrue(node.insertInterval(200, 300, "k"));
		List<IntervalData> found = node.overlappers(300, 400);
		assertEquals(1, found.size());
		assertEquals(new HashSet<>(Arrays.asList("k")), found.get(0).getKeys());
		assertEquals(2, node.overlappers(0, 1000).size());
		// Deleting removes both entries, so the whole range comes back empty and a second delete
		// returns false.
		assertTrue(node.deleteInterval(200, 300));
		assertTrue(node.overlappers(0, 1000).isEmpty());
		assertFalse(node.deleteInterval(200, 300));
	}

	@Test
	public void leases() throws Exception {
		Map<Integer, Integer> leases = node.acquireLeaseOnRange(200, 300, 1);
		// A lease over [200,300] is taken in partitions 0 and 1, as a map from pid to lease id.
		assertEquals(new HashSet<>(Arrays.asList(0, 1)), leases.keySet());
		assertTrue(node.releaseLeaseOnRange(leases, 200, 300));
		// Lease ids that were already released fail to release a second time.
		for (int pid : leases.keySet())
			assertFalse(ITCompServer.releaseLeaseOnRange(200, 300, pid, leases.get(pid)));
		// An acquire on the unknown pid 99 returns -2.
		assertEquals(-2, ITCompServer.acquireLeaseOnRange(0, 1, 99, 0));
	}

	@Test
	public void bufferIds() throws Exception {
		assertTrue(node.insertBufferId(7));
		assertTrue(node.insertBufferId(600));
		// Ids 7 and 600 fall into partitions 0 and 2, and both come back from a full-range query.
		assertEquals(new HashSet<>(Arrays.asList(7, 600)), node.getBufferIds(0, 1000));
		assertTrue(node.deleteBufferId(7));
		assertEquals(new HashSet<>(Arrays.asList(600)), node.getBufferIds(0, 1000));
	}

	@Test
	public void stats() {
		JSONObject s = ITComp.getStats();
		assertEquals(4, s.getJSONArray("tree").length());
		assertEquals(4, s.getJSONArray("lock").length());
	}
}
