package edu.bellalia.dblab.itcomp.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * The static stats switch, and per instance the lease counters of one lock partition, counted
 * only while the switch is on.
 */
public class Stats {
	public static boolean stats = false;

	public static final String ACQUIRED = "leases_acquired";
	public static final String RELEASED = "leases_released";
	public static final String WAITS = "lease_waits";

	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	public Stats() {
		counts.put(ACQUIRED, 0);
		counts.put(RELEASED, 0);
		counts.put(WAITS, 0);
	}

	public synchronized void incr(String name) {
		if (stats)
			counts.merge(name, 1, Integer::sum);
	}

	public synchronized Map<String, Integer> getStats() {
		return new HashMap<String, Integer>(counts);
	}
}
