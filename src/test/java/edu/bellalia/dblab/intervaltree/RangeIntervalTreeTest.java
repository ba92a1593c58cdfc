/*
 * Checks RangeIntervalTree over two ranges, [0,9] as pid 0 and [10,19] as pid 1. The tests cover
 * searches with inclusive bounds, replacement on insert, and removal by interval or by pid.
 */
package edu.bellalia.dblab.intervaltree;

import static org.junit.Assert.*;

import org.junit.Test;

public class RangeIntervalTreeTest {

	private static RangeIntervalTree tree() {
		RangeIntervalTree t = new RangeIntervalTree();
		t.insert(new RangeData(new Interval1D(0, 9), "a:1", 0));
		t.insert(new RangeData(new Interval1D(10, 19), "a:1", 1));
		return t;
	}

	@Test
	public void searchIncludesBounds() {
		RangeIntervalTree t = tree();
		assertEquals(1, t.searchAll(new Interval1D(9, 9)).size());
		// [9,10] touches pid 0's upper bound and pid 1's lower bound, so both entries match.
		assertEquals(2, t.searchAll(new Interval1D(9, 10)).size());
		assertTrue(t.searchAll(new Interval1D(20, 30)).isEmpty());
	}

	@Test
	public void insertReplacesEqualIntervalAndPidEntry() {
		RangeIntervalTree t = tree();
		t.insert(new RangeData(new Interval1D(0, 9), "b:2", 0));
		assertEquals("b:2", t.searchAll(new Interval1D(5, 5)).get(0).getClient());
		// Pid 1 inserted again with a wider [10,29] replaces its old entry instead of adding a
		// third, so [0,29] still finds two.
		t.insert(new RangeData(new Interval1D(10, 29), "a:1", 1));
		assertEquals(2, t.searchAll(new Interval1D(0, 29)).size());
		assertEquals(29, t.get(1).getUpper());
	}

	@Test
	public void removals() {
		RangeIntervalTree t = tree();
		t.remove(new Interval1D(0, 9));
		assertNull(t.get(0));
		// removeIntervalOnly takes [10,19] out of searches, but get(1) still returns pid 1's
		// entry.
		t.removeIntervalOnly(new Interval1D(10, 19));
		assertTrue(t.searchAll(new Interval1D(0, 19)).isEmpty());
		assertEquals(1, t.get(1).getPid());
		t = tree();
		// Removing by pid 1 leaves only [0,9] to be found.
		t.remove(1);
		assertNull(t.get(1));
		assertEquals(1, t.searchAll(new Interval1D(0, 19)).size());
	}
}
