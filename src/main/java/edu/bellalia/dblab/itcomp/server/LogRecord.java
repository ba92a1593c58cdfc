package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One logged insert or delete of a partition. Layout: 1 byte (1 insert, 0 delete), 4-byte x, 4-byte
 * y, 4-byte key length, the key in UTF-8 (empty for a delete). Also reads a partition's log back.
 */
public class LogRecord {
	public final boolean insert;
	public final int x;
	public final int y;
	public final String key;

	public LogRecord(boolean insert, int x, int y, String key) {
		this.insert = insert;
		this.x = x;
		this.y = y;
		this.key = key;
	}

	public byte[] toBytes() {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buff = ByteBuffer.allocate(13 + k.length);
		buff.put((byte) (insert ? 1 : 0)).putInt(x).putInt(y).putInt(k.length).put(k);
		return buff.array();
	}

	// the records of a log block, after its 4-byte block number
	public static List<LogRecord> read(byte[] block) {
		List<LogRecord> records = new ArrayList<LogRecord>();
		ByteBuffer buff = ByteBuffer.wrap(block);
		buff.getInt();
		while (buff.hasRemaining()) {
			boolean insert = buff.get() == 1;
			int x = buff.getInt();
			int y = buff.getInt();
			byte[] k = new byte[buff.getInt()];
			buff.get(k);
			records.add(new LogRecord(insert, x, y, new String(k, StandardCharsets.UTF_8)));
		}
		return records;
	}

	// the current log key of partition pid; archived blocks stand under LogRecordOps.computeLogKey
	public static String logKey(String prefix, int pid) {
		return prefix + pid;
	}

	// the blocks of partition pid's log (hc pid) in order: archived 0..n-1, then the current block n
	public static List<byte[]> readLog(String prefix, int pid, MemcachedClient mc) {
		List<byte[]> blocks = new ArrayList<byte[]>();
		try {
			String key = logKey(prefix, pid);
			byte[] current = (byte[]) mc.get(key, pid, false);
			if (current == null)
				return blocks;
			int n = ByteBuffer.wrap(current).getInt();
			for (int i = 0; i < n; i++)
				blocks.add((byte[]) mc.get(LogRecordOps.computeLogKey(key, i), pid, false));
			blocks.add(current);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return blocks;
	}
}
