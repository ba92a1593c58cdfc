package edu.bellalia.dblab.itcomp.base;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

/**
 * Builds each request in the layout RequestHandler reads: the command int first, then for the
 * partition requests the number of pids and the pids, then the arguments.
 */
public class PacketFactory {

	public static byte[] createMessageHandShake() {
		return ByteBuffer.allocate(4).putInt(1000).array();
	}

	// 1000, then the client string as an int length and its bytes
	public static byte[] createMessageHandShakeCoord(String clientstr) {
		byte[] bytes = Utils.getBytesFromString(clientstr);
		return ByteBuffer.allocate(8 + bytes.length).putInt(1000).putInt(bytes.length).put(bytes).array();
	}

	public static byte[] createMessageSync() {
		return ByteBuffer.allocate(4).putInt(1001).array();
	}

	public static byte[] createMessageInsertInterval(Set<Integer> pids, int x, int y, String key) {
		byte[] bytes = Utils.getBytesFromString(key);
		return withPids(1, pids, 12 + bytes.length).putInt(x).putInt(y).putInt(bytes.length).put(bytes).array();
	}

	public static byte[] createMessageOverlappers(Set<Integer> pids, int x, int y) {
		return withPids(2, pids, 8).putInt(x).putInt(y).array();
	}

	public static byte[] createMessageDeleteInterval(Set<Integer> pids, int x, int y) {
		return withPids(3, pids, 8).putInt(x).putInt(y).array();
	}

	public static byte[] createMessageRangeLease(Set<Integer> pids, int a, int b, int mode) {
		return withPids(4, pids, 12).putInt(a).putInt(b).putInt(mode).array();
	}

	// 5, the number of pairs, each pid and its lease, then a and b
	public static byte[] createMessageRangeUnlease(Map<Integer, Integer> leases, int a, int b) {
		ByteBuffer buff = ByteBuffer.allocate(16 + leases.size() * 8).putInt(5).putInt(leases.size());
		for (Map.Entry<Integer, Integer> e : leases.entrySet()) {
			buff.putInt(e.getKey()).putInt(e.getValue());
		}
		return buff.putInt(a).putInt(b).array();
	}

	public static byte[] createMessageInsertBufferId(int pId, int bufId) {
		return ByteBuffer.allocate(12).putInt(20).putInt(pId).putInt(bufId).array();
	}

	public static byte[] createMessageDeleteBufferId(int pId, int bufId) {
		return ByteBuffer.allocate(12).putInt(21).putInt(pId).putInt(bufId).array();
	}

	public static byte[] createMessageGetBufferIds(Set<Integer> pids, int min, int max) {
		return withPids(22, pids, 8).putInt(min).putInt(max).array();
	}

	// command, number of pids and the pids, with room for rest more bytes
	private static ByteBuffer withPids(int command, Set<Integer> pids, int rest) {
		ByteBuffer buff = ByteBuffer.allocate(8 + pids.size() * 4 + rest).putInt(command).putInt(pids.size());
		for (int pid : pids) {
			buff.putInt(pid);
		}
		return buff;
	}
}
