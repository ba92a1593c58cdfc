/*
 * Runs Dendrite over one node with ten partitions of [0,1000] and a 1000-row Example.Store. Reads
 * must register their key range as an interval. Updates must stay buffered as ids and memcached
 * values until a read or a worker applies them. shutDown must stop the workers and the node.
 * Methods run in name order, so test13ShutDown comes after the others that use the static node.
 */
package edu.bellalia.dblab.itcomp.client;

import static org.junit.Assert.*;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.TestSupport;
import edu.bellalia.dblab.itcomp.example.Example;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dendrite over one node with log caching on, as the example joins them; shutDown runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DendriteTest {
	static int port;
	static ITComp itcomp;
	static Example.Store store = new Example.Store(1000);
	static Dendrite dendrite; // no workers: buffered writes stay until a reader applies them
	static byte[] buf = new byte[1024];

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.flushMemcached();
		port = TestSupport.freePort();
		itcomp = new ITComp(0, 1000, 10, 1, new String[] { TestSupport.localAddress() + ":" + port }, true, "itcomp",
				null, new Example.Replicas(), true, true, false, false, null);
		dendrite = new Dendrite("rows", "ids", null, itcomp, WritePolicy.WRITE_BACK, 0, store, "itcomp", 0, true);
	}

	@Test
	public void test10Read() throws Exception {
		// The read returns each row keyed by id and registers one interval whose keys are k595 to
		// k597.
		assertEquals("{595=595, 596=596, 597=597}", dendrite.get(595, 597, "R 595 597", buf).toString());
		List<IntervalData> registered = itcomp.overlappers(596, 596);
		assertEquals(1, registered.size());
		assertEquals(new HashSet<String>(Arrays.asList("k595", "k596", "k597")), registered.get(0).getKeys());
		store.rows.put(596, -1); // a hit does not see the store
		assertEquals("{595=595, 596=596, 597=597}", dendrite.get(595, 597, "R 595 597", buf).toString());
	}

	@Test
	public void test11Update() throws Exception {
		dendrite.get(700, 703, "R 700 703", buf);
		// 702..705 get 100 added and 705 gets 1 more, and each updated id is buffered, so 700..710
		// lists 702..705.
		assertTrue(dendrite.update(702, 705, "+ 702 705 100", buf));
		dendrite.update(705, 705, "+ 705 705 1", buf);
		assertEquals(new HashSet<Integer>(Arrays.asList(702, 703, 704, 705)), itcomp.getBufferIds(700, 710));
		MemcachedClient mc = new MemcachedClient("itcomp");
		// Memcached holds P705 as a 4-byte int, 101, from both increments, and has no entry for
		// 701, which was never updated.
		assertEquals(101, ByteBuffer.wrap((byte[]) mc.get("P705", "P705".hashCode(), false)).getInt());
		assertNull(mc.get("P701", "P701".hashCode(), false));
		// cached values over the range are rewritten; the store is not written yet
		assertEquals("{700=700, 701=701, 702=802, 703=803}", dendrite.get(700, 703, "R 700 703", buf).toString());
		assertEquals(702, (int) store.rows.get(702));
	}

	@Test
	public void test12BufferedWritesApplied() throws Exception {
		dendrite.update(800, 801, "+ 800 801 5", buf);
		// A read over the buffered ids 800 and 801 writes +5 into the store and clears their
		// buffered ids.
		assertEquals("{799=799, 800=805, 801=806}", dendrite.get(799, 801, "R 799 801", buf).toString());
		assertEquals(805, (int) store.rows.get(800));
		assertTrue(itcomp.getBufferIds(800, 801).isEmpty());

		// A second Dendrite with one worker applies 900's update with no read; the loop polls up
		// to 100 times, 100 ms apart.
		new Dendrite("rows", "ids", null, itcomp, WritePolicy.WRITE_BACK, 0, store, "itcomp", 1, true);
		dendrite.update(900, 900, "+ 900 900 7", buf);
		for (int i = 0; i < 100 && !itcomp.getBufferIds(900, 900).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(907, (int) store.rows.get(900));
	}

	@Test
	public void test13ShutDown() throws Exception {
		new Dendrite("rows", "ids", null, itcomp, WritePolicy.WRITE_BACK, 0, store, "itcomp", 1, true);
		dendrite.shutDown();
		// Every DendriteWorker thread must end within five seconds.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof DendriteWorker) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		// A refused connection on the node's port shows the node has stopped listening.
		try (Socket s = new Socket("127.0.0.1", port)) {
			fail("node still listening");
		} catch (ConnectException e) {
		}
	}
}
