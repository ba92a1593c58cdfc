package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The intervals of one partition, each with its set of keys, and their log in memcached (key
 * LogRecord.logKey(prefix, pid), hc pid). Logged changes are buffered and appended every
 * BUFFER_SIZE records. Every method holds the partition's monitor, so the log appends also wait
 * while CompactThread, which holds it too, rewrites the log.
 */
public abstract class TempPartition {
	private static final int BUFFER_SIZE = 10;
	private final int pid;
	private int lb;
	private int ub;
	private final Map<Interval1D, IntervalData> intervals = new HashMap<Interval1D, IntervalData>();
	private final List<LogRecord> buffer = new ArrayList<LogRecord>();

	public TempPartition(int pid, int lb, int ub) {
		this.pid = pid;
		this.lb = lb;
		this.ub = ub;
	}

	public abstract String getPrefix();

	public abstract boolean isCachingLogs();

	public int getPid() {
		return pid;
	}

	// replay is true when recovering: the record is not logged again
	public synchronized boolean insert(int x, int y, String key, MemcachedClient mc, boolean replay) {
		Interval1D i = new Interval1D(x, y);
		IntervalData d = intervals.get(i);
		if (d == null) {
			d = new IntervalData(i);
			intervals.put(i, d);
		}
		d.addKey(key);
		if (!replay)
			log(new LogRecord(true, x, y, key), mc);
		return true;
	}

	public synchronized IntervalData delete(int x, int y, MemcachedClient mc, boolean replay) {
		IntervalData d = intervals.remove(new Interval1D(x, y));
		if (d != null && !replay)
			log(new LogRecord(false, x, y, ""), mc);
		return d;
	}

	public synchronized List<IntervalData> overlappers(long min, long max, MemcachedClient mc) {
		List<IntervalData> list = new ArrayList<IntervalData>();
		for (IntervalData d : intervals.values()) {
			if (d.getInterval().min <= max && d.getInterval().max >= min)
				list.add(d);
		}
		return copy(list);
	}

	public synchronized List<IntervalData> getAll() {
		return copy(intervals.values());
	}

	// copies, so callers read the keys while other threads change the partition
	private static List<IntervalData> copy(Collection<IntervalData> data) {
		List<IntervalData> list = new ArrayList<IntervalData>();
		for (IntervalData d : data) {
			IntervalData c = new IntervalData(d.getInterval());
			for (String key : d.getKeys())
				c.addKey(key);
			list.add(c);
		}
		return list;
	}

	public synchronized void setLowerBound(int lb) {
		this.lb = lb;
	}

	public synchronized void setUpperBound(int ub) {
		this.ub = ub;
	}

	private void log(LogRecord record, MemcachedClient mc) {
		if (!isCachingLogs() || mc == null)
			return;
		buffer.add(record);
		if (buffer.size() >= BUFFER_SIZE)
			flushALLBuffer(mc);
	}

	public synchronized void flushALLBuffer(MemcachedClient mc) {
		for (LogRecord record : buffer)
			LogRecordOps.append(LogRecord.logKey(getPrefix(), pid), getPrefix(), pid, record, mc);
		buffer.clear();
	}

	// returns {records replayed, blocks read, payload bytes}
	public long[] recover(MemcachedClient mc) {
		long[] results = new long[3];
		List<byte[]> blocks = LogRecord.readLog(getPrefix(), pid, mc);
		for (byte[] block : blocks) {
			for (LogRecord record : LogRecord.read(block)) {
				replay(record, mc, true);
				results[0]++;
			}
			results[2] += block.length - 4;
		}
		results[1] = blocks.size();
		return results;
	}

	// takes in partition fpid's logged changes, logging them in this partition's log
	public void merge(int fpid, MemcachedClient mc) {
		for (byte[] block : LogRecord.readLog(getPrefix(), fpid, mc))
			for (LogRecord record : LogRecord.read(block))
				replay(record, mc, false);
	}

	private void replay(LogRecord record, MemcachedClient mc, boolean replay) {
		if (record.insert)
			insert(record.x, record.y, record.key, mc, replay);
		else
			delete(record.x, record.y, mc, replay);
	}
}
