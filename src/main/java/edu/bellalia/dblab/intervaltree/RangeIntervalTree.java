package edu.bellalia.dblab.intervaltree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The node's cache of partition ranges, found by interval and by pid. Shared by request handler
 * and client threads, so every method is synchronized.
 */
public class RangeIntervalTree {
	private final Map<Interval1D, RangeData> byInterval = new HashMap<Interval1D, RangeData>();
	private final Map<Integer, RangeData> byPid = new HashMap<Integer, RangeData>();

	// replaces the range with an equal interval and the pid's previous range
	public synchronized void insert(RangeData range) {
		drop(byInterval.get(range.getInterval()));
		drop(byPid.get(range.getPid()));
		byInterval.put(range.getInterval(), range);
		byPid.put(range.getPid(), range);
	}

	public synchronized RangeData get(int pid) {
		return byPid.get(pid);
	}

	// every range overlapping the interval, bounds included
	public synchronized List<RangeData> searchAll(Interval1D interval) {
		List<RangeData> list = new ArrayList<RangeData>();
		for (RangeData r : byInterval.values()) {
			if (r.getLower() <= interval.max && interval.min <= r.getUpper())
				list.add(r);
		}
		return list;
	}

	public synchronized void remove(Interval1D interval) {
		drop(byInterval.get(interval));
	}

	public synchronized void remove(int pid) {
		drop(byPid.get(pid));
	}

	// drops the interval, the pid keeps its entry
	public synchronized void removeIntervalOnly(Interval1D interval) {
		byInterval.remove(interval);
	}

	// removes the range from both maps where it is still the entry
	private void drop(RangeData range) {
		if (range == null)
			return;
		byInterval.remove(range.getInterval(), range);
		byPid.remove(range.getPid(), range);
	}
}
