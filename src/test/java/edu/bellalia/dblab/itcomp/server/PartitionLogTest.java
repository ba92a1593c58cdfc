/*
 * Checks that partition logs in memcached rebuild a partition. A fresh TreePartition that recovers
 * pid 1 must match the original, a replay must log nothing new, and merge must copy another pid's
 * log. Buffered partitions must recover from logs that span two parts, with each log also written
 * under a second hash code.
 */
package edu.bellalia.dblab.itcomp.server;

import static org.junit.Assert.*;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.TestSupport;
import edu.bellalia.dblab.itcomp.client.ITComp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PartitionLogTest {
	/**
	 * Maps each interval's string form to its key set, so partitions can be compared by content;
	 * CompactThreadTest uses it too.
	 */
	public static Map<String, Set<String>> content(TempPartition p) {
		Map<String, Set<String>> m = new HashMap<>();
		for (IntervalData d : p.getAll())
			m.put(d.getInterval().toString(), d.getKeys());
		return m;
	}

	@Test
	public void recoverAndMergeFromLog() throws Exception {
		TestSupport.flushMemcached();
		MemcachedClient mc = new MemcachedClient("itcomp");
		TreePartition p = new TreePartition(1, 0, 99);
		// [1,5] gets keys a and b under one interval.
		p.insert(1, 5, "a", mc, false);
		p.insert(1, 5, "b", mc, false);
		p.insert(3, 9, "c", mc, false);
		p.insert(20, 30, "d", mc, false);
		assertEquals("c", p.delete(3, 9, mc, false).getKeys().iterator().next());
		// A second delete of [3,9] finds nothing and returns null.
		assertNull(p.delete(3, 9, mc, false));
		p.flushALLBuffer(mc);

		TreePartition q = new TreePartition(1, 0, 99);
		// The first value, 5, matches the four inserts and one delete made above.
		assertArrayEquals(new long[] { 5, 1, 69 }, q.recover(mc));
		assertEquals(content(p), content(q));
		// a replay is not logged again
		q.flushALLBuffer(mc);
		assertEquals(5, new TreePartition(1, 0, 99).recover(mc)[0]);

		TreePartition m = new TreePartition(2, 100, 199);
		// Merging pid 1 into pid 2 and then recovering pid 2 gives p's content.
		m.merge(1, mc);
		m.flushALLBuffer(mc);
		TreePartition m2 = new TreePartition(2, 0, 0);
		m2.recover(mc);
		assertEquals(content(p), content(m2));
	}

	@Test
	public void rollOverAndReplicas() throws Exception {
		TestSupport.flushMemcached();
		MemcachedClient mc = new MemcachedClient("itcomp");
		// each buffer log is also written to the next hc, so the logs of pids 1 and 0 meet on hc 1
		ITComp.hash = hc -> new int[] { hc, (hc + 1) % 4 };
		ITComp.bufferedReplication = true;
		// 600 keys of about 2000 characters per pid give logs long enough that recover reports 2
		// at index 1.
		String big = new String(new char[2000]).replace('\0', 'x');
		BufferedTreePartition[] b = new BufferedTreePartition[2];
		// Pid 1 is written before pid 0.
		for (int pid = 1; pid >= 0; pid--) {
			b[pid] = new BufferedTreePartition(pid, 0, 0);
			for (int i = 0; i < 600; i++)
				b[pid].insert(i, i, big + pid + "-" + i, mc, false);
			b[pid].flushALLBuffer(mc);
		}

		for (int pid = 0; pid < 2; pid++) {
			BufferedTreePartition c = new BufferedTreePartition(pid, 0, 0);
			assertEquals(2, c.recover(mc)[1]);
			assertEquals(content(b[pid]), content(c));
		}
		String key = LogRecord.logKey(BufferedTreePartition.PREFIX, 1);
		// Pid 1's log has the same bytes under hash codes 1 and 2, the second being the replica
		// from the hash set above.
		assertArrayEquals((byte[]) mc.get(key, 1, false), (byte[]) mc.get(key, 2, false));
	}
}
