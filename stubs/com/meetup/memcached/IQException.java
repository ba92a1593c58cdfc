// Stand-in for the IQ-lease memcached client's IQException, written for this project over
// spymemcached and a real memcached server.
package com.meetup.memcached;

/** Thrown when a lease is held by another session: the caller's session is aborted and retried. */
public class IQException extends Exception {
	public IQException(String message) {
		super(message);
	}
}
