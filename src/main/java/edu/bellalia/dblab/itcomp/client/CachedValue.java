package edu.bellalia.dblab.itcomp.client;

/**
 * A value that the application keeps in the cache; PStore serializes and deserializes it.
 */
public interface CachedValue {
}
