package edu.bellalia.dblab.itcomp.example;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.itcomp.client.CachedValue;
import edu.bellalia.dblab.itcomp.client.Dendrite;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.client.KeyHashCode;
import edu.bellalia.dblab.itcomp.client.PStore;
import edu.bellalia.dblab.itcomp.client.QueryResult;
import edu.bellalia.dblab.itcomp.client.WritePolicy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's part: an in-memory store of int ids to int values behind a Dendrite on one
 * ITComp node. Arguments: node index, node list "host:port,host:port", optional coordinator
 * host:port. Node i reads ids [100i+95, 100i+104], which cross partitions of both nodes of a
 * two-node cluster, and adds 100 to [100i+98, 100i+101].
 */
public class Example {

	/** One int: a row's value in the cache, or the delta buffered for an id under P<id>. */
	public static class Value implements CachedValue {
		final int v;

		Value(int v) {
			this.v = v;
		}
	}

	/** Rows of a query, by id. */
	public static class Rows implements QueryResult {
		final TreeMap<Integer, Integer> rows = new TreeMap<Integer, Integer>();

		@Override
		public String toString() {
			return rows.toString();
		}
	}

	/**
	 * Ids 0..size, each starting with its own id as value. Queries are "R <lb> <ub>" with keys
	 * "k<id>"; updates are "+ <lb> <ub> <delta>".
	 */
	public static class Store implements PStore {
		public final Map<Integer, Integer> rows = new ConcurrentHashMap<Integer, Integer>();

		public Store(int size) {
			for (int i = 0; i <= size; i++)
				rows.put(i, i);
		}

		// {lb, ub} of a query, or {lb, ub, delta} of an update
		private static int[] args(String s) {
			String[] t = s.split(" ");
			int[] a = new int[t.length - 1];
			for (int i = 1; i < t.length; i++)
				a[i - 1] = Integer.parseInt(t[i]);
			return a;
		}

		public List<String> getKeysFromQuery(String query) {
			int[] a = args(query);
			List<String> keys = new ArrayList<String>();
			for (int id = a[0]; id <= a[1]; id++)
				keys.add("k" + id);
			return keys;
		}

		// one format only: a 4-byte int; null when the key is not cached
		public CachedValue deserialize(char format, byte[] bytes, byte[] readBuffer) {
			return bytes == null ? null : new Value(ByteBuffer.wrap(bytes).getInt());
		}

		public byte[] serialize(CachedValue value) {
			return value == null ? null : ByteBuffer.allocate(4).putInt(((Value) value).v).array();
		}

		public QueryResult queryResultFromCachedValues(String query, Map<String, CachedValue> values) {
			Rows r = new Rows();
			for (String key : values.keySet())
				r.rows.put(Integer.parseInt(key.substring(1)), ((Value) values.get(key)).v);
			return r;
		}

		// the memcached stand-in's getMulti looks keys up by key.hashCode() too
		public int getHashCode(String key) {
			return key.hashCode();
		}

		public QueryResult query(String query) {
			int[] a = args(query);
			Rows r = new Rows();
			for (int id = a[0]; id <= a[1]; id++)
				r.rows.put(id, rows.get(id));
			return r;
		}

		public Map<String, CachedValue> getCachedValues(QueryResult result) {
			Map<String, CachedValue> values = new HashMap<String, CachedValue>();
			for (Map.Entry<Integer, Integer> e : ((Rows) result).rows.entrySet())
				values.put("k" + e.getKey(), new Value(e.getValue()));
			return values;
		}

		public void applyBufferWrite(int id, CachedValue bufferedWrites) {
			rows.merge(id, ((Value) bufferedWrites).v, Integer::sum);
		}

		public CachedValue bufferChanges(int id, CachedValue bufferedWrites, String dml) {
			int delta = args(dml)[2];
			return new Value(bufferedWrites == null ? delta : ((Value) bufferedWrites).v + delta);
		}

		// cached values of ids outside the update's range stay; evicted ones (null) stay evicted
		public void updateCachedValue(String dml, Map<String, CachedValue> values) {
			int[] a = args(dml);
			for (Map.Entry<String, CachedValue> e : values.entrySet()) {
				int id = Integer.parseInt(e.getKey().substring(1));
				if (e.getValue() != null && id >= a[0] && id <= a[1])
					e.setValue(new Value(((Value) e.getValue()).v + a[2]));
			}
		}
	}

	/** One memcached server: a log has one replica, its own hash code. */
	public static class Replicas implements KeyHashCode {
		public int[] getReplicas(int hc) {
			return new int[] { hc };
		}
	}

	public static void main(String[] args) throws IOException {
		int index = Integer.parseInt(args[0]);
		String coord = args.length > 2 ? args[2] : null;
		int lb = 100 * index + 95, ub = lb + 9;
		// A new cluster's trees are empty: drop this node's rows and buffered writes that an
		// earlier run left in the cache, or updates would miss them.
		MemcachedClient mc = new MemcachedClient("itcomp");
		for (int id = lb; id <= ub; id++) {
			mc.delete("k" + id, ("k" + id).hashCode());
			mc.delete("P" + id, ("P" + id).hashCode());
		}
		// domain 0..1000 in 10 partitions of 100 ids, dealt to the nodes one by one, with tree
		// and buffer logs cached in memcached pool "itcomp"
		ITComp itcomp = new ITComp(index, 1000, 10, 1, args[1].split(","), true, "itcomp", coord, new Replicas(),
				true, true, false, false, null);
		Dendrite dendrite = new Dendrite("rows", "ids", coord, itcomp, WritePolicy.WRITE_BACK, 0, new Store(1000),
				"itcomp", 1, true);

		String query = "R " + lb + " " + ub;
		byte[] buf = new byte[10 * 1024];
		System.out.println("read (miss): " + dendrite.get(lb, ub, query, buf));
		System.out.println("read (hit):  " + dendrite.get(lb, ub, query, buf));
		String dml = "+ " + (lb + 3) + " " + (lb + 6) + " 100";
		dendrite.update(lb + 3, lb + 6, dml, buf);
		System.out.println("update \"" + dml + "\"");
		System.out.println("read:        " + dendrite.get(lb, ub, query, buf));
		System.out.println(ITComp.getStats());
		dendrite.shutDown();
	}
}
