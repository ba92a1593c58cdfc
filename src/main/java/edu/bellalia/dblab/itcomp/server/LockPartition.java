package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.itcomp.stats.Stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Range leases on one partition: mode 0 is shared, mode 1 exclusive, ranges include their bounds.
 * Once revoke has begun, acquire returns -1; those already waiting get -1 when completeRevoke
 * wakes them.
 */
public class LockPartition {
	public final Stats stats = new Stats();
	// lease id -> {lb, ub, mode}
	private final Map<Integer, long[]> leases = new HashMap<Integer, long[]>();
	private int nextId = 0;
	private boolean revoked = false;
	private boolean revokeCompleted = false;

	public synchronized int acquire(long lb, long ub, int mode) {
		if (revoked)
			return -1;
		if (conflicts(lb, ub, mode))
			stats.incr(Stats.WAITS);
		// after revoke began, wait for completeRevoke instead of the leases
		while (revoked ? !revokeCompleted : conflicts(lb, ub, mode)) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (revoked)
			return -1;
		int sid = nextId++;
		leases.put(sid, new long[] { lb, ub, mode });
		stats.incr(Stats.ACQUIRED);
		return sid;
	}

	private boolean conflicts(long lb, long ub, int mode) {
		for (long[] l : leases.values()) {
			if (l[0] <= ub && lb <= l[1] && (mode == 1 || l[2] == 1))
				return true;
		}
		return false;
	}

	public synchronized boolean release(long lb, long ub, int sid) {
		if (leases.remove(sid) == null)
			return false;
		stats.incr(Stats.RELEASED);
		notifyAll();
		return true;
	}

	// marks the partition revoked and returns once the held leases are released
	public synchronized void revoke() {
		revoked = true;
		while (!leases.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void completeRevoke() {
		revokeCompleted = true;
		notifyAll();
	}
}
