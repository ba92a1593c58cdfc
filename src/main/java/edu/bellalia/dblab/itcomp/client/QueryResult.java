package edu.bellalia.dblab.itcomp.client;

/**
 * The application's answer to a query, built by PStore from the store or from cached values.
 */
public interface QueryResult {
}
