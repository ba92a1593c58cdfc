// Stand-in for the IQ-lease memcached client's CLValue, written for this project over
// spymemcached and a real memcached server.
package com.meetup.memcached;

/** A value read from the cache (ewget, ewread). */
public class CLValue {
	private final Object value;

	CLValue(Object value) {
		this.value = value;
	}

	/** The cached bytes, or null when the key is not cached. */
	public Object getValue() {
		return value;
	}
}
