/*
 * Keys the interval maps of the range tree and partitions, so equal bounds find one entry.
 */
package edu.bellalia.dblab.intervaltree;

/** A closed interval [min, max] of ints, equal by value. */
public class Interval1D {
	public final int min;
	public final int max;

	public Interval1D(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Interval1D))
			return false;
		Interval1D i = (Interval1D) o;
		return min == i.min && max == i.max;
	}

	@Override
	public int hashCode() {
		// [95, 104] gives 31*95+104 = 3049; equal bounds give equal hashes.
		return 31 * min + max;
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
