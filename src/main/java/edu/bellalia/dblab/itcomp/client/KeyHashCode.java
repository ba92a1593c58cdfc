package edu.bellalia.dblab.itcomp.client;

/**
 * Handed in to ITComp by the application: where a log kept under a hash code is replicated.
 */
public interface KeyHashCode {
	int[] getReplicas(int hc);
}
