/*
 * Describes one partition for the range tree, which indexes it both by interval and by pid; the
 * comparator sorts ranges by lower bound.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.Comparator;

/** A partition's range, its owner ("host:port") and its pid. */
public class RangeData {
	private final Interval1D interval;
	private final String client;
	private final int pid;

	public RangeData(Interval1D interval, String client, int pid) {
		this.interval = interval;
		this.client = client;
		this.pid = pid;
	}

	public Interval1D getInterval() {
		return interval;
	}

	public String getClient() {
		return client;
	}

	public int getPid() {
		return pid;
	}

	public int getLower() {
		return interval.min;
	}

	public int getUpper() {
		return interval.max;
	}

	/**
	 * LOWER compares lower bounds only, so ranges sharing a lower bound compare equal whatever
	 * their upper bound.
	 */
	public static class Comparators {
		// orders ranges by lower bound
		public static final Comparator<RangeData> LOWER = Comparator.comparingInt(RangeData::getLower);
	}
}
