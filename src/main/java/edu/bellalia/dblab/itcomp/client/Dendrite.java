package edu.bellalia.dblab.itcomp.client;

import com.meetup.memcached.CLValue;
import com.meetup.memcached.IQException;
import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Cache-fronted access to one collection in pStore. Reads fill the cache under interval-tree
 * leases. Updates are buffered per id under keys from getBufferedWriteKey until they are applied.
 */
public class Dendrite {
	String collectionName;
	String coordAddress;
	WritePolicy writePolicy;
	double beta;
	PStore pStore;
	ITComp itcomp;
	String mcPoolName;

	private boolean stats = true;
	private final AtomicInteger cacheHits = new AtomicInteger(0);
	private final AtomicInteger cacheMisses = new AtomicInteger(0);
	public final AtomicLong numRecordsRecovered = new AtomicLong(0);
	private final AtomicLong numRecordsRecoveredInReads = new AtomicLong(0);
	public final AtomicLong numRecordsRecoveredInARs = new AtomicLong(0);
	public final AtomicLong numSessRetriesInWrites = new AtomicLong(0);
	public final AtomicLong numSessRetriesInARs = new AtomicLong(0);
	public final AtomicLong numSessRetriesInReads = new AtomicLong(0);
	public final AtomicLong numUpdatesForeground = new AtomicLong(0);
	public final AtomicLong numScanSetsReject = new AtomicLong(0);
	public static final int Q_LEASE_BACKOFF_TIME = 50;

	static final Logger logger = Logger.getLogger(Dendrite.class);

	private DendriteWorker[] workers = null;

	/**
	 * The DendriteWorker threads start here, before the constructor returns. numWorkers of zero
	 * starts none, and a negative value fails the array allocation.
	 */
	public Dendrite(String collectionName, String domainName, String coordAddress, ITComp itcomp, WritePolicy policy, double beta, PStore pStore, String mcPoolName, int numWorkers, boolean stats) {
		this.collectionName = collectionName;
		this.coordAddress = coordAddress;
		this.writePolicy = policy;
		this.beta = beta;
		this.pStore = pStore;
		this.stats = stats;
		this.mcPoolName = mcPoolName;
		this.itcomp = itcomp;
		workers = new DendriteWorker[numWorkers];
		for (int i=0; i<numWorkers; i++) {
			workers[i] = new DendriteWorker(this);
			workers[i].start();
		}
	}

	public boolean stats() {
		return stats;
	}

	public QueryResult get(int lb, int ub, String query, byte[] read_buffer) {
		List<String> keys = pStore.getKeysFromQuery(query);
		MemcachedClient mc = new MemcachedClient(mcPoolName);

		// first cheap try to get all the data
		Map<String, Object> values = mc.getMulti(keys.toArray(new String[0]));
		// Equal sizes means every key came back from the cache. Duplicate keys in the list keep
		// the sizes apart, which only sends the read down the leased path.
		if (values.size() == keys.size()) {
			// every key was found in the cache
			Map<String, CachedValue> result = new HashMap<String, CachedValue>();
			for (String key : values.keySet()) {
				byte[] bytes = (byte[]) values.get(key);
				// The first character of the query selects the deserialization format, so the
				// query must not be empty.
				CachedValue value = pStore.deserialize(query.charAt(0), bytes, read_buffer);
				result.put(key, value);
			}

			return pStore.queryResultFromCachedValues(query, result);
		} else { // values.size() < keys.size()
			Map<String, CLValue> valueMap = new HashMap<String, CLValue>();
			Map<Integer, Integer> leases = null;
			try {
				// first try to get a lease on this range...
				leases = itcomp.acquireLeaseOnRange(lb, ub, 0);

				// then try to fix any buffered writes for this range
				Set<Integer> ids = itcomp.getBufferIds(lb, ub);
				if (ids.size() > 0) {
					applyBufferedWrites(ids, read_buffer);
				}

				boolean allCacheHits = true;
				for (String key : keys) {
					try {
						CLValue value = mc.ewget(key, pStore.getHashCode(key));
						if (value == null) {
							System.out.println("Null CLValue");
							System.exit(-1);
						}
						valueMap.put(key, value);
						if (value.getValue() == null) {
							allCacheHits = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						allCacheHits = false; // read as a miss
					}
				}

				// When every key hits under the lease, the lease is released early and nulled so
				// the finally block does not release it again.
				if (allCacheHits) {
					if (leases != null) {
						itcomp.releaseLeaseOnRange(leases, lb, ub);
						leases = null;
					}
					Map<String, CachedValue> result = new HashMap<String, CachedValue>();
					for (String key : valueMap.keySet()) {
						byte[] bytes = (byte[]) valueMap.get(key).getValue();
						CachedValue value = pStore.deserialize(query.charAt(0), bytes, read_buffer);
						result.put(key, value);
					}
					return pStore.queryResultFromCachedValues(query, result);
				}
				// The store is queried only on a partial miss. Keys that were already cached keep
				// their cached bytes.
				QueryResult queryResult = pStore.query(query);
				Map<String, CachedValue> result = pStore.getCachedValues(queryResult);
				for (String key : result.keySet()) {
					if (valueMap.get(key) == null || valueMap.get(key).getValue() == null) {
						// Only store back the values that were missing from the cache
						CachedValue value = result.get(key);
						byte[] bytes = pStore.serialize(value);
						try {
							mc.iqset(key, bytes, pStore.getHashCode(key));
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IQException e) {
							e.printStackTrace();
						}
						// Registering the key under [lb, ub] is what lets a later update find it
						// through overlappers and rewrite it.
						itcomp.insertInterval(lb, ub, key);
					}
				}
				return queryResult;
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (leases != null) {
					try {
						itcomp.releaseLeaseOnRange(leases, lb, ub);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached only after an IOException in the leased path, so callers get null instead of a
		// result.
		return null;
	}
	
	/**
	 * Each id is handled in its own session, and its buffer id is deleted only after that session
	 * commits. An IQException leaves the id in place for a later reader or worker.
	 */
	private void applyBufferedWrites(Set<Integer> ids, byte[] read_buffer) {
		MemcachedClient mc = new MemcachedClient(mcPoolName);
		// fix any inconsistencies, i.e, recovery
		for (int i : ids) {
			String pkey = getBufferedWriteKey(i);
			String sid = mc.generateSID();
			try {
				CLValue obj = mc.ewread(sid, pkey, pStore.getHashCode(pkey), false);
				if (obj == null) {
					logger.fatal("Null CLValue");
					System.exit(-1);
				}
				if (obj.getValue() != null) {
					// K: bufferedWriteKey
					CachedValue val = pStore.deserialize('R', (byte[]) obj.getValue(), read_buffer);
					pStore.applyBufferWrite(i, val);
					// Swapping in null empties the buffer key so the same writes are not applied
					// twice.
					mc.ewswap(sid, pkey, pStore.getHashCode(pkey), null);
				}
				mc.ewcommit(sid, pStore.getHashCode(pkey), false);
				try {
					itcomp.deleteBufferId(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IQException e) {
				e.printStackTrace();
			}
		} // for loop
	}

	// Cache key under which the buffered writes for an id are kept
	String getBufferedWriteKey(int id) {
		// Id 42 maps to "P42".
		return String.format("P%d", id);
	}

	/*
	 * Iterates over the keys being read in this range, maintaining a lease on
	 * the key so that it is not read via a miss before the update can be
	 * applied
	 */
	public boolean update(int lb, int ub, String dml, byte[] read_buffer) {
		MemcachedClient mc = new MemcachedClient(mcPoolName);

		// Both IOException and IQException fall through to a fresh session and fresh leases, so
		// the method returns only true and retries until one session commits.
		while (true) {
			Map<Integer, Integer> leases = null; // lease ID keyed on lock ID
			String sid = mc.generateSID(); // session id
			Set<Integer> hashCodes = new HashSet<Integer>();
			try {
				leases = itcomp.acquireLeaseOnRange(lb, ub, 1);

				List<IntervalData> intervalData = itcomp.overlappers(lb, ub);
				Set<Interval1D> intervals = new HashSet<Interval1D>();
				Set<String> keys = new HashSet<String>();
				for (IntervalData idata : intervalData) {
					intervals.add(idata.getInterval());
					for (String key : idata.getKeys()) { // get all the keys from all the overlapping intervals
						keys.add(key);
					}
				}
				// Latch all buffered writes for the range into memory
				for (int i = lb; i <= ub; i++) {
					String pKey = getBufferedWriteKey(i);
					int hc = pStore.getHashCode(pKey);
					hashCodes.add(hc);
					CLValue clVal = mc.ewread(sid, pKey, hc, false);
					if (clVal == null) {
						logger.fatal("Null CLValue");
						System.exit(-1);
					}
					
					CachedValue value = null;
					if (clVal.getValue() != null) {
						value = pStore.deserialize('R', (byte[]) clVal.getValue(), read_buffer);
					}
					value = pStore.bufferChanges(i, value, dml);
					byte[] bytes = pStore.serialize(value);
					mc.ewswap(sid, pKey, hc, bytes, true);

					// The id is registered only when its buffer key was empty, so a pending id is
					// not inserted twice.
					if (clVal.getValue() == null) {
						itcomp.insertBufferId(i);
					}
				} // for loop
				// Latch all the keys in the Interval Tree
				// DO NOT hold a slock, for keys of interest. Otherwise, a session can block a
				// read to memcached
				Map<String, CachedValue> values = new HashMap<String, CachedValue>();
				for (String key : keys) {
					int hc = pStore.getHashCode(key);	//TODO: Replace this with shared hash function
					hashCodes.add(hc);
					CLValue clVal = mc.ewread(sid, key, hc, false);
					if (clVal == null) {
						logger.fatal("Null CLValue");
						System.exit(-1);
					}
					values.put(key, pStore.deserialize('R', (byte[]) clVal.getValue(), read_buffer));
				}

				// Apply the updates to the in memory values
				pStore.updateCachedValue(dml, values);
				for (String key : values.keySet()) {
					byte[] bytes = pStore.serialize(values.get(key));
					mc.ewswap(sid, key, pStore.getHashCode(key), bytes);
				}
				// The set holds each hash code once, so keys that share a code are committed in a
				// single call.
				for (int hc : hashCodes) {
					mc.ewcommit(sid, hc, true);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IQException e) {
				//restart on memcached layer abort == lock rejection
			} finally {
				try {
					if (leases != null)
						itcomp.releaseLeaseOnRange(leases, lb, ub);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	public void shutDown() {
		DendriteWorker.isRunning = false; // before the barrier, while peers still answer
		itcomp.shutdown();
	}
}
