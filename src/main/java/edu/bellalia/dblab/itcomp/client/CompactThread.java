package edu.bellalia.dblab.itcomp.client;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.LogRecord;
import edu.bellalia.dblab.itcomp.server.LogRecordOps;
import edu.bellalia.dblab.itcomp.server.TempPartition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every sleepmillis, rewrites the log of each tree partition without the records that later ones
 * cancel, until requestStop().
 */
public class CompactThread implements Runnable {
	// bytes of records written back per append
	private static final int BATCH_BYTES = 64 * 1024;
	private static final Object sleeper = new Object();
	private static boolean stop = false;

	public int deletedlogsCount = 0;
	private final ConcurrentHashMap<Integer, TempPartition> treePartitions;
	private final ConcurrentHashMap<Integer, LockPartition> lockPartitions;
	private final long sleepmillis;
	private final boolean compactTree;
	private final boolean cache;
	private final MemcachedClient mc;

	public CompactThread(ConcurrentHashMap<Integer, TempPartition> treePartitions,
			ConcurrentHashMap<Integer, LockPartition> lockPartitions, String poolName, long sleepmillis,
			KeyHashCode hash, boolean compactTree, boolean cache) {
		this.treePartitions = treePartitions;
		this.lockPartitions = lockPartitions;
		this.sleepmillis = sleepmillis;
		this.compactTree = compactTree;
		this.cache = cache;
		this.mc = new MemcachedClient(poolName);
	}

	// ends every compaction thread, also one waiting between passes
	public static void requestStop() {
		synchronized (sleeper) {
			stop = true;
			sleeper.notifyAll();
		}
	}

	/**
	 * Rewrites p's log in memcached as its kept deletes, then an insert per key left, and removes
	 * the archived blocks it replaced. With lock, it holds an exclusive lease over the whole
	 * partition on l meanwhile. deletes is cleared, then holds ("x,y" to count) the deletes that
	 * cancel nothing in this log.
	 *
	 * @return {intervals in the replay map, deletes kept}
	 */
	public int[] compactLogs(TempPartition p, LockPartition l, HashMap<String, Integer> deletes, boolean lock) {
		int sid = 0;
		if (lock) {
			sid = l.acquire(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
			// revoked
			if (sid < 0)
				return new int[] { 0, 0 };
		}
		try {
			// the partition's log appends wait on its monitor
			synchronized (p) {
				return compact(p, deletes);
			}
		} finally {
			if (lock)
				l.release(Integer.MIN_VALUE, Integer.MAX_VALUE, sid);
		}
	}

	private int[] compact(TempPartition p, HashMap<String, Integer> deletes) {
		int pid = p.getPid();
		String prefix = p.getPrefix();
		String key = LogRecord.logKey(prefix, pid);
		List<byte[]> blocks = LogRecord.readLog(prefix, pid, mc);
		deletes.clear();
		if (blocks.isEmpty())
			return new int[] { 0, 0 };
		// replay: the keys of each interval, in order of insertion
		Map<Interval1D, Set<String>> map = new LinkedHashMap<Interval1D, Set<String>>();
		for (byte[] block : blocks) {
			for (LogRecord r : LogRecord.read(block)) {
				Interval1D i = new Interval1D(r.x, r.y);
				if (r.insert)
					map.computeIfAbsent(i, k -> new LinkedHashSet<String>()).add(r.key);
				else if (map.remove(i) == null)
					deletes.merge(r.x + "," + r.y, 1, Integer::sum);
			}
		}

		try {
			mc.delete(key, pid);
			for (int n = 0; n < blocks.size() - 1; n++)
				mc.delete(LogRecordOps.computeLogKey(key, n), pid);
			deletedlogsCount += blocks.size() - 1;

			// the kept deletes come first: each precedes every insert left of its interval
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String d : deletes.keySet()) {
				String[] xy = d.split(",");
				write(out, new LogRecord(false, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), ""), key, p);
			}
			for (Map.Entry<Interval1D, Set<String>> e : map.entrySet())
				for (String k : e.getValue())
					write(out, new LogRecord(true, e.getKey().min, e.getKey().max, k), key, p);
			if (out.size() > 0)
				LogRecordOps.append(key, prefix, pid, out.toByteArray(), mc);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new int[] { map.size(), deletes.size() };
	}

	// adds r to out, appending out to the log once it holds BATCH_BYTES
	private void write(ByteArrayOutputStream out, LogRecord r, String key, TempPartition p) {
		byte[] bytes = r.toBytes();
		out.write(bytes, 0, bytes.length);
		if (out.size() >= BATCH_BYTES) {
			LogRecordOps.append(key, p.getPrefix(), p.getPid(), out.toByteArray(), mc);
			out.reset();
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (sleeper) {
				try {
					if (!stop)
						sleeper.wait(sleepmillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stop)
					break;
			}
			if (!cache || !compactTree)
				continue;
			HashMap<String, Integer> deletes = new HashMap<String, Integer>();
			for (Map.Entry<Integer, TempPartition> e : treePartitions.entrySet()) {
				LockPartition l = lockPartitions.get(e.getKey());
				if (l != null)
					compactLogs(e.getValue(), l, deletes, true);
			}
		}
	}
}
