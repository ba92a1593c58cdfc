/*
 * Starts one node over [0,100] in two partitions, with tree logs cached in memcached, and tests
 * compaction. A running CompactThread must shrink the logs while recovery still rebuilds the same
 * content. compactLogs must cancel matching insert and delete records and keep only the unmatched
 * delete.
 */
package edu.bellalia.dblab.itcomp.client;

import static edu.bellalia.dblab.itcomp.server.PartitionLogTest.content;
import static org.junit.Assert.*;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.itcomp.TestSupport;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.LogRecord;
import edu.bellalia.dblab.itcomp.server.TempPartition;
import edu.bellalia.dblab.itcomp.server.TreePartition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** One node, partitions [0,49] [50,100], tree logs cached, compaction thread on. */
public class CompactThreadTest {
	private static ITComp node;
	private static MemcachedClient mc = new MemcachedClient("itcomp");

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.flushMemcached();
		String me = TestSupport.localAddress() + ":" + TestSupport.freePort();
		node = new ITComp(0, 100, 2, 1, new String[] { me }, false, "itcomp", null, hc -> new int[] { hc },
				true, false, true, false, null);
	}

	/**
	 * Sums the byte lengths of every log record in memcached for each partition, read by the
	 * partition's prefix and pid.
	 */
	static int logBytes(Map<Integer, TempPartition> parts) {
		int n = 0;
		for (TempPartition p : parts.values())
			for (byte[] b : LogRecord.readLog(p.getPrefix(), p.getPid(), mc))
				n += b.length;
		return n;
	}

	@Test
	public void passShrinksLogs() throws Exception {
		// Inserting [2i,2i+1] forty times and then deleting the first thirty leaves ten intervals
		// and thirty insert/delete pairs.
		for (int i = 0; i < 40; i++)
			node.insertInterval(2 * i, 2 * i + 1, "k" + i);
		for (int i = 0; i < 30; i++)
			node.deleteInterval(2 * i, 2 * i + 1);
		Map<Integer, TempPartition> parts = ITCompServer.treeHandler.getPartitions();
		// Buffered records are flushed first, so the before count includes all of them.
		for (TempPartition p : parts.values())
			p.flushALLBuffer(mc);
		int before = logBytes(parts);
		Thread t = new Thread(new CompactThread(ITCompServer.treeHandler.getPartitions(),
				ITCompServer.lockHandler.getPartitions(), "itcomp", 200, ITComp.hash, true, true));
		t.start();
		Thread.sleep(1000);
		// Shutdown must take under five seconds and must also stop the compaction thread within
		// one second.
		long st = System.currentTimeMillis();
		node.shutdown();
		assertTrue(System.currentTimeMillis() - st < 5000);
		t.join(1000);
		assertFalse(t.isAlive());
		assertTrue(logBytes(parts) < before);
		// A fresh partition recovered from the compacted log must hold the same intervals and keys
		// as the live one.
		for (TempPartition p : parts.values()) {
			TreePartition q = new TreePartition(p.getPid(), 0, 0);
			q.recover(mc);
			assertEquals(content(p), content(q));
		}
	}

	@Test
	public void cancelRules() throws Exception {
		TreePartition p = new TreePartition(50, 0, 0);
		// Inserted with a null client, this interval's later delete is the record left in deletes
		// as "7,7" and counted in deletedlogsCount.
		p.insert(7, 7, "z", null, false);
		p.delete(7, 7, mc, false); // cancels nothing in the log
		String big = new String(new char[2000]).replace('\0', 'x');
		// 600 inserts with 2000-character keys, each deleted again, give a long log made of
		// cancelling pairs.
		for (int i = 100; i < 700; i++)
			p.insert(i, i, big, mc, false);
		for (int i = 100; i < 700; i++)
			p.delete(i, i, mc, false);
		// [1,2] is inserted with a, deleted, and inserted again with b, while [3,4] gets c, so
		// both intervals must survive compaction.
		p.insert(1, 2, "a", mc, false);
		p.delete(1, 2, mc, false);
		p.insert(1, 2, "b", mc, false);
		p.insert(3, 4, "c", mc, false);
		p.flushALLBuffer(mc);

		CompactThread ct = new CompactThread(null, null, "itcomp", 0, null, true, true);
		HashMap<String, Integer> deletes = new HashMap<>();
		// For this log compactLogs returns {2, 1} and leaves only the lone delete of [7,7] in
		// deletes.
		assertArrayEquals(new int[] { 2, 1 }, ct.compactLogs(p, new LockPartition(), deletes, true));
		assertEquals(Collections.singletonMap("7,7", 1), deletes);
		assertEquals(1, ct.deletedlogsCount);
		TreePartition q = new TreePartition(50, 0, 0);
		// The compacted log replays as three records and rebuilds the same content.
		assertEquals(3, q.recover(mc)[0]);
		assertEquals(content(p), content(q));
	}
}
