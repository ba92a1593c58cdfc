package edu.bellalia.dblab.itcomp.client;

/**
 * How Dendrite handles updates.
 */
public enum WritePolicy {
	/** Updates are buffered in the cache under P<id> and applied to the PStore later. */
	WRITE_BACK
}
