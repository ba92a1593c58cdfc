/*
 * Keeps this node's interval partitions in a concurrent map keyed by partition id and sends each
 * interval insert, overlap query and delete to the partition the caller names, passing the
 * memcached client along. A pid missing from the map causes no error: insert returns false,
 * overlappers returns an empty list and delete returns null. addTree stores a new TreePartition
 * and replaces any earlier one under the same pid. getStats builds one JSON object per partition,
 * and only while the static Stats switch is on.
 */
package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.stats.Stats;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The interval tree partitions of this node, by pid. */
public class TreeHandler {
	/**
	 * getPartitions returns this live map itself, so callers see and can change the same entries.
	 */
	protected final ConcurrentHashMap<Integer, TempPartition> treePartitions = new ConcurrentHashMap<>();

	public void addTree(int pid, int lb, int ub) {
		treePartitions.put(pid, new TreePartition(pid, lb, ub));
	}

	public TempPartition getTreePartition(int pid) {
		return treePartitions.get(pid);
	}

	public TempPartition removeTree(int pid) {
		return treePartitions.remove(pid);
	}

	public ConcurrentHashMap<Integer, TempPartition> getPartitions() {
		return treePartitions;
	}

	public int getNumOfParitions() {
		return treePartitions.size();
	}

	// null when stats are disabled, as LockHandler.getStats
	public JSONArray getStats() {
		if (!Stats.stats) return null;
		JSONArray jarray = new JSONArray();
		for (Integer pId : treePartitions.keySet()) {
			TempPartition tp = treePartitions.get(pId);
			// The keys come from a concurrent view, so a pid removed by another thread after
			// keySet is read returns null here and is skipped.
			if (tp == null) continue;
			List<IntervalData> all = tp.getAll();
			int keys = 0;
			// num_keys adds up key-set sizes per interval, so a key held by two intervals counts
			// twice; for example, intervals with keys {a,b} and {a} give 3.
			for (IntervalData d : all)
				keys += d.getKeys().size();
			JSONObject jobj = new JSONObject();
			jobj.put("tree_partition_id", pId.intValue());
			jobj.put("num_intervals", all.size());
			jobj.put("num_keys", keys);
			jarray.put(jobj);
		}
		return jarray;
	}

	public boolean insertInterval(int x, int y, int pId, String key, MemcachedClient mc) {
		TempPartition tp = treePartitions.get(pId);
		if (tp == null) return false;
		return tp.insert(x, y, key, mc, false);
	}

	public List<IntervalData> overlappers(long x, long y, int pId, MemcachedClient mc) {
		TempPartition tp = treePartitions.get(pId);
		if (tp == null) return new LinkedList<IntervalData>();
		return tp.overlappers(x, y, mc);
	}

	public IntervalData deleteInterval(int x, int y, int pId, MemcachedClient mc) {
		TempPartition tp = treePartitions.get(pId);
		if (tp == null) return null;
		return tp.delete(x, y, mc, false);
	}
}
