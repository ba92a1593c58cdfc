/*
 * Runs a background thread that applies buffered writes, looping until the shared isRunning flag
 * is cleared. On each pass it takes a snapshot of the server's buffer-partition ids, or sleeps one
 * second if there are none. It then walks the partitions from a random start and picks up to ALPHA
 * user ids from the lower bounds of each partition's intervals. For each id it takes a write lease
 * on that one-id range and, inside a memcached session, reads the buffered-write key, applies it
 * through the store, clears it and commits. It then removes the id from the partition.
 */
package edu.bellalia.dblab.itcomp.client;

import com.meetup.memcached.CLValue;
import com.meetup.memcached.IQException;
import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.TempPartition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DendriteWorker extends Thread {

	private Dendrite dendrite;
	/**
	 * Shared by every worker; Dendrite.shutDown clears it, and it is checked between passes, after
	 * each partition and before each user id.
	 */
	volatile static boolean isRunning = true;
	private static Random rand = new Random();
	public static final int ALPHA = 10; //for each partition checked
	/**
	 * Scratch space passed to deserialize, kept per worker so threads never share it.
	 */
	byte[] read_buffer = new byte[10 * 1024];

	private static final Logger logger = Logger.getLogger(DendriteWorker.class);

	public DendriteWorker(Dendrite dendrite) {
		this.dendrite = dendrite;
	}

	@Override
	public void run() {

		System.out.println("Start Dendrite AR worker.");

		ConcurrentHashMap<Integer, TempPartition> partitions = ITCompServer.getBufferPartitions();
		MemcachedClient mc = new MemcachedClient(dendrite.mcPoolName);
		int cnt = 0;
		while (true) {
			if (!isRunning) {
				break;
			}

			//get partitions in current partition map
			Enumeration<Integer> keys = partitions.keys();
			List<Integer> keyList = new ArrayList<Integer>();
			try {
				// The loop ends only when nextElement throws NoSuchElementException; the key
				// enumeration is weakly consistent, so ids added meanwhile may or may not appear.
				while(true) {
					Integer pId = keys.nextElement();
					if (pId != null) {
						keyList.add(pId);
					}
				}
			} catch (NoSuchElementException e) {
				// end of enumeration
			}
			if (keyList.size() == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}

			// With 4 partitions and start 2, the pass visits 2, 3, 0, 1 and stops when idx wraps
			// back to 2.
			int start = rand.nextInt(keyList.size());
			int idx = start;
			do {
				Integer pId = keyList.get(idx);
				TempPartition partition = partitions.get(pId);
				if (partition != null) {
					List<IntervalData> data = partition.getAll();
					Set<Integer> userIds = new HashSet<Integer>();
					for (IntervalData d : data) {
						userIds.add(d.getLower());
					}
					if (userIds.size() == 0) {
						logger.warn(String.format("No user to recover for parition %d", pId));
						// Inside a do-while, continue jumps to the loop condition, so idx must
						// advance here or the same partition is revisited.
						idx = getNextIdx(keyList.size(), idx);
						continue;
					}
					//userIds = randomly pick min(ALPHA, partition size) user ids from userIds
					userIds = (Set<Integer>) pickRandom(userIds, ALPHA);

					for (Integer userId : userIds) {

						String pKey = dendrite.getBufferedWriteKey(userId);
						if (!isRunning) {
							break;
						}
						Map<Integer, Integer> leases = null;
						try {
							// Mode 1 is the same lease mode update uses, held across every session
							// retry below and released in finally.
							leases = dendrite.itcomp.acquireLeaseOnRange(userId, userId, 1);
							while (true) {
								String sid = mc.generateSID();
								try {
									CLValue clVal = mc.ewread(sid, pKey, dendrite.pStore.getHashCode(pKey), false);
									if (clVal == null) {
										System.out.println("Null CLValue");
										System.exit(-1);
									}

									// Apply the buffered writes, then clear them
									if (clVal.getValue() != null) {
										// K: bufferedWriteKey
										byte[] bytes = (byte[]) clVal.getValue();
										CachedValue val = dendrite.pStore.deserialize('R', bytes, read_buffer);
										dendrite.pStore.applyBufferWrite(userId, val);
										// The value is cleared after being applied, so a later
										// pass or a reader's recovery finds nothing left for this
										// id.
										mc.ewswap(sid, pKey, null); //reset value
									}
									mc.ewcommit(sid, dendrite.pStore.getHashCode(pKey), false);
								} catch (IQException e1) {
									if (dendrite.stats()) {
										dendrite.numSessRetriesInARs.incrementAndGet();
									}
									continue; // retry with a new session
								}
								//remove the userId entry from tempPartition
								partition.delete(userId, userId, mc, false);
								cnt++;
								break;
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						} finally {
							try {
								if (leases != null) {
									dendrite.itcomp.releaseLeaseOnRange(leases, userId, userId);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				idx = getNextIdx(keyList.size(), idx);
			} while (idx != start && isRunning);
		}
		System.out.println("AR Worker stopped (recovered " +cnt + " records).");
	}

	private int getNextIdx(int size, int idx) {
		// Wraps to the front: with size 3, idx 2 becomes 0.
		return (++idx < size) ? idx : 0;
	}

	/**
	 * Returns idset itself when alpha is at least its size. Otherwise it marks exactly alpha
	 * distinct positions by retrying random draws, then keeps the elements whose iteration
	 * positions are marked; for example, size 5 with alpha 2 keeps two elements.
	 */
	public Set<?> pickRandom(Set<? extends Object> idset, int alpha) {
		if (alpha >= idset.size()) {
			return idset;
		}
		// mark alpha distinct random positions in the set
		BitSet bs = new BitSet(idset.size());
		int cardinality = 0;
		while (cardinality < alpha) {
			int v = rand.nextInt(idset.size());
			if (bs.get(v) == false) {
				bs.set(v);
				cardinality++;
			}
		}

		Set<Object> chosen = new HashSet<Object>();
		int i = 0;
		for (Object id : idset) {
			if (bs.get(i++)) {
				chosen.add(id);
			}
		}
		return chosen;
	}
}
