package edu.bellalia.dblab.itcomp.base;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.client.ITComp;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** One of TwoNodeTest's nodes: works on the other node's first partition, prints, syncs, ends. */
public class NodeMain {
	public static void main(String[] args) throws Exception {
		int i = Integer.parseInt(args[0]);
		ITComp c = new ITComp(i, 1000, 4, 1, args[1].split(","), false, "itcomp", null, hc -> new int[] { hc },
				false, false, false, false, null);
		int b = (1 - i) * 250;
		// a key of more UTF-8 bytes than chars
		String key = "k\u00e9" + i;
		String r = "R " + c.insertInterval(b + 10, b + 20, key);
		List<IntervalData> l = c.overlappers(b + 15, b + 15);
		r += " " + l.size() + l.get(0).getInterval().min + l.get(0).getKeys().equals(Set.of(key));
		// a lease still held would block the next acquire
		Map<Integer, Integer> x = c.acquireLeaseOnRange(b, b + 5, 1);
		c.releaseLeaseOnRange(x, b, b + 5);
		Map<Integer, Integer> s1 = c.acquireLeaseOnRange(b, b + 5, 0);
		Map<Integer, Integer> s2 = c.acquireLeaseOnRange(b + 2, b + 9, 0);
		c.releaseLeaseOnRange(s1, b, b + 5);
		c.releaseLeaseOnRange(s2, b + 2, b + 9);
		x = c.acquireLeaseOnRange(b, b + 5, 1);
		c.releaseLeaseOnRange(x, b, b + 5);
		r += " " + x.keySet() + s2.keySet() + c.insertBufferId(b + 7) + c.getBufferIds(b, b + 249);
		r = r + c.deleteBufferId(b + 7) + c.getBufferIds(b, b + 249);
		r += " " + c.deleteInterval(b + 10, b + 20) + c.overlappers(b, b + 249).size();
		System.out.println(r);
		c.sync();
		c.shutdown();
	}
}
