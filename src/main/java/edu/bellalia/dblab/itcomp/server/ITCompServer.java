/*
 * A static entry point that forwards every interval, lease and buffered-id call to one of three
 * shared handlers: the plain tree handler, the lock handler and the buffered tree handler. It
 * keeps no state beyond these handlers, so each call's outcome depends on what has been registered
 * on the matching handler.
 */
package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class ITCompServer {

	public static final TreeHandler treeHandler = new TreeHandler();

	public static final LockHandler lockHandler = new LockHandler();

	public static final BufferedTreeHandler bufferedTreeHandler = new BufferedTreeHandler();

	public static ConcurrentHashMap<Integer, TempPartition> getBufferPartitions(){
		return bufferedTreeHandler.getPartitions();
	}

	public static int getNumOfTreePartitions(){
		return treeHandler.getNumOfParitions();
	}

	public static int getNumOfLockPartitions(){
		return lockHandler.getNumOfPartitions();
	}

	public static JSONArray getTreeStats(){
		return treeHandler.getStats();
	}

	/**
	 * Returns null when Stats.stats is off.
	 */
	public static JSONArray getLockStats(){
		return lockHandler.getStats();
	}

	public static boolean insertInterval(int x, int y, int pId, String cachedKey,MemcachedClient mc) {
		return treeHandler.insertInterval(x, y, pId, cachedKey, mc);
	}

	public static List<IntervalData> overlappers(long x, long y, int pId,MemcachedClient mc) {
		return treeHandler.overlappers(x, y, pId, mc);
	}


	public static IntervalData deleteInterval(int x, int y, int pId,MemcachedClient mc) {
		return treeHandler.deleteInterval(x, y, pId, mc);
	}

	/**
	 * Returns -2 when pId has no registered lock partition; otherwise returns that partition's
	 * acquire result.
	 */
	public static int acquireLeaseOnRange(final long lb, final long ub,
										  final int pId,
										  final int mode) {
		return lockHandler.acquireLeaseOnRange(lb, ub, pId, mode);
	}

	/**
	 * Returns false when pId has no registered lock partition.
	 */
	public static boolean releaseLeaseOnRange(final long lb,
											  final long ub, final int pId,
											  final int sid) {
		return lockHandler.releaseLeaseOnRange(lb, ub, pId, sid);
	}

	public static boolean insertBufferId(int pId, int userId,  MemcachedClient mc){
		return bufferedTreeHandler.insertBufferId(pId, userId, mc);
	}

	public static boolean deleteBufferId(int pId, int userId,  MemcachedClient mc) {
		return bufferedTreeHandler.deleteBufferId(pId, userId,mc);
	}

	/**
	 * The result holds the ids whose point intervals overlap [min, max]. For example, ids 3 and 9
	 * with min 2 and max 5 give {3}.
	 */
	public static Set<Integer> getBufferIds(Integer pId, int min, int max,  MemcachedClient mc) {
		return bufferedTreeHandler.getBufferIds(pId,min,max,mc);
	}
}
