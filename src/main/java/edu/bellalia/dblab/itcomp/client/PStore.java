package edu.bellalia.dblab.itcomp.client;

import java.util.List;
import java.util.Map;

/**
 * The application's persistent store, handed in to Dendrite. Dendrite reads query results from it
 * on a cache miss, and applies buffered writes to it.
 */
public interface PStore {
	List<String> getKeysFromQuery(String query);

	CachedValue deserialize(char format, byte[] bytes, byte[] readBuffer);

	QueryResult queryResultFromCachedValues(String query, Map<String, CachedValue> values);

	int getHashCode(String key);

	QueryResult query(String query);

	Map<String, CachedValue> getCachedValues(QueryResult result);

	byte[] serialize(CachedValue value);

	void applyBufferWrite(int id, CachedValue bufferedWrites);

	CachedValue bufferChanges(int id, CachedValue bufferedWrites, String dml);

	void updateCachedValue(String dml, Map<String, CachedValue> values);
}
