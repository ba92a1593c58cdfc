/*
 * Holds the keys cached under one partition interval; a partition copies it before handing it out.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.HashSet;
import java.util.Set;

/** An interval with the set of keys stored under it. */
public class IntervalData {
	private final Interval1D interval;
	private final Set<String> keys = new HashSet<String>();

	public IntervalData(Interval1D interval) {
		this.interval = interval;
	}

	public Interval1D getInterval() {
		return interval;
	}

	public int getLower() {
		return interval.min;
	}

	/**
	 * Returns the live set, not a copy; a key added twice is kept once.
	 */
	public Set<String> getKeys() {
		return keys;
	}

	public void addKey(String key) {
		keys.add(key);
	}
}
