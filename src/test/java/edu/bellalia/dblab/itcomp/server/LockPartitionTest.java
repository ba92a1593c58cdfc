/*
 * Checks one LockPartition. An acquire that overlaps a held range must wait until that lease is
 * released. Revoke must wait for held leases and then make acquires return -1.
 */
package edu.bellalia.dblab.itcomp.server;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class LockPartitionTest {
	private final ExecutorService ex = Executors.newCachedThreadPool();
	private final LockPartition p = new LockPartition();

	@After
	public void stop() {
		ex.shutdownNow();
	}

	private static void assertBlocked(Future<?> f) throws Exception {
		try {
			f.get(300, TimeUnit.MILLISECONDS);
			fail("should wait");
		} catch (TimeoutException e) {
		}
	}

	@Test(timeout = 10000)
	public void exclusiveWaitsForOverlappingLease() throws Exception {
		// [0,10] and [10,20] share 10, so the mode-0 request waits, while a mode-1 lease on
		// [11,20] overlaps nothing and goes through.
		int s = p.acquire(0, 10, 1);
		Future<Integer> f = ex.submit(() -> p.acquire(10, 20, 0));
		assertBlocked(f);
		assertTrue(p.release(11, 20, p.acquire(11, 20, 1)));
		assertTrue(p.release(0, 10, s));
		// Once [0,10] is released, the waiting request gets an id of 0 or more.
		assertTrue(f.get(5, TimeUnit.SECONDS) >= 0);
		assertTrue(p.acquire(5, 15, 0) >= 0);
		// Releasing with an unknown id, 99, returns false.
		assertFalse(p.release(0, 10, 99));
	}

	@Test(timeout = 10000)
	public void revoke() throws Exception {
		int s = p.acquire(0, 10, 1);
		Future<Integer> waiter = ex.submit(() -> p.acquire(0, 10, 0));
		assertBlocked(waiter);
		Future<?> revoke = ex.submit(() -> p.revoke());
		assertBlocked(revoke);
		// After the last lease is released, the revoke returns and new acquires get -1 at once.
		// The waiter that queued before the revoke stays blocked until completeRevoke and then
		// also gets -1.
		p.release(0, 10, s);
		revoke.get(5, TimeUnit.SECONDS);
		assertEquals(-1, p.acquire(20, 30, 0));
		assertBlocked(waiter);
		p.completeRevoke();
		assertEquals(-1, (int) waiter.get(5, TimeUnit.SECONDS));
	}
}
