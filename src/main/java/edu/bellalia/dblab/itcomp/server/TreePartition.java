package edu.bellalia.dblab.itcomp.server;

/**
 * A partition of the interval tree; its log uses the "partition" prefix and is cached while the
 * static cacheLogs (set by ITComp) is on.
 */
public class TreePartition extends TempPartition {
	public static boolean cacheLogs = true;
	public static final String PREFIX = "partition";

	public TreePartition(int p, int lb, int ub) {
		super(p, lb, ub);
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public boolean isCachingLogs() {
		return cacheLogs;
	}
}
