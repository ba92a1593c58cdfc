/*
 * Serves one client connection on its own thread: run reads each request as a byte array, takes
 * its first int as a command code and passes the rest of the ByteBuffer to a handler that builds
 * the reply bytes. Most replies start with a status int, 0 for success and 1 for refusal. Handlers
 * read and change shared static state: ITComp.rangeCache maps partitions to bounds and owning
 * client, and ITCompServer holds the trees, buffered trees, partition locks and buffer ids. This
 * handler's MemcachedClient is passed into those calls. Grant, revoke, change-bounds and merge
 * requests check the caller's view of a partition against rangeCache before changing trees and
 * then rewriting the cached range.
 */
package edu.bellalia.dblab.itcomp.base;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.RangeData;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.TempPartition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class RequestHandler extends Thread {

	/**
	 * Set false when a read fails or stopHandling is called; other handlers read it in their
	 * cleanup and in sumShutdownReqs.
	 */
	private boolean continueHandling = true;
	private int handlerID;

	SocketIO socket = null;
	boolean verbose = false;
	public static final AtomicLong count = new AtomicLong(0);

	private Random random = new Random();

	TokenWorker worker;

	/**
	 * Stays null when ITComp.memcachePoolName is null, and is passed as-is to every server call.
	 */
	private MemcachedClient mc;

	/**
	 * If SocketIO creation throws, the error is printed and socket and handlerID keep their
	 * defaults.
	 */
	RequestHandler(final Socket sock, final int handlerID) {
		super();

		try {
			if (ITComp.memcachePoolName != null) {
				mc = new MemcachedClient(ITComp.memcachePoolName);
			}
			socket = new SocketIO(sock);
			this.handlerID = handlerID;
		}catch (IOException e) {
			System.out.println("Error: RequestHandler - Unable to establish SocketIO from socket");
		}
	}

	/**
	 * Loops until continueHandling is false or a read throws; a read failure ends the handler,
	 * while unknown command codes match no case and get no reply.
	 */
	public void run() {

		byte[] request = null;
		int command = -1;

		try {
			while (true) {
				if (!continueHandling) {
					return;
				}

				try {
					// check that the socket has not shutdown
					if (socket != null || !socket.getSocket().isConnected() || socket.getSocket().isClosed()) {
						request = socket.readBytes();
					} else {
						System.out.println("Error: RequestHandler - Socket is null.");
					}
				}catch (Exception e) {
					if (verbose) {
						e.printStackTrace(System.out);
					}
					continueHandling = false;
					return;
				}

				// Each handler consumes the payload in the exact order the client wrote it, so the
				// field order in each handler is the wire format.
				ByteBuffer buff = ByteBuffer.wrap(request);
				command = buff.getInt();
				switch (command) {
					case 1: // insert interval
						byte[] response = handleRequestInsertInterval(buff);
						socket.writeBytes(response);
						break;
					case 2: // overlappers
						response = handleRequestOverlappers(buff);
						socket.writeBytes(response);
						break;

					case 3: // delete interval
						response = handleDeleteInterval(buff);
						socket.writeBytes(response);
						break;

					case 4: // range lease
						response = handleRangeLease(buff);
						socket.writeBytes(response);
						break;

					case 5: // range unlease
						response = handleRangeUnlease(buff);
						socket.writeBytes(response);
						break;

					case 7: // grant lease
						response = handleGrantLease(buff);
						socket.writeBytes(response);
						break;

					case 9: // revoke lease
						response = handleRevokeLease(buff);
						socket.writeBytes(response);
						break;

					case 12: // change bounds
						response = handleChangeBounds(buff);
						socket.writeBytes(response);
						break;

					case 13: // merge
						System.out.println("Received MERGE command");
						response = handleMerge(buff);
						System.out.println("Done processing MERGE");
						socket.writeBytes(response);
						break;

					case 20: // buffer insert
						response = handleBufferInsert(buff);
						socket.writeBytes(response);
						break;

					case 21: // buffer delete
						response = handleBufferDelete(buff);
						socket.writeBytes(response);
						break;

					case 22: // buffer gets
						response = handleBufferGets(buff);
						socket.writeBytes(response);
						break;

					case 999: // stats
						response = handleRequestStats(buff);
						socket.writeBytes(response);
						break;

					// Replies with status 0 and no side effect.
					case 1000:
						response = ByteBuffer.allocate(4).putInt(0).array();
						socket.writeBytes(response);
						break;

					case 1001: // count a sync request
						ITComp.syncCounter.incrementAndGet();
						response = ByteBuffer.allocate(4).putInt(0).array();
						socket.writeBytes(response);
						break;

					// The dump goes only to standard output; no reply is written for this command.
					case 998: // thread dump
						try {
							String dump = generateThreadDump();
							System.out.println(dump);
						}catch (Exception e) {
							System.out.println("exception in dumping threads ");
							e.printStackTrace(System.out);
						}
						break;
				}

			}
		}catch (Exception e) {
			e.printStackTrace(System.out);
		}finally {

			try {
				// close IO streams
				socket.closeAll();

				boolean reinit = true;
				for (Integer i : AsyncSocketServer.handlers.keySet()) {
					if (AsyncSocketServer.handlers.get(i).continueHandling) {
						reinit = false;
					}
				}
			}catch (Exception e) {
				System.out.println("Error: RequestHandler - Failed to close streams");
				e.printStackTrace(System.out);
			}

			if (AsyncSocketServer.verbose) {
				System.out.println("RequestHandler  shut down. I/O cleanup complete.");
			}
		}
	}

	/**
	 * Payload is a pid count, that many pids, then min and max; ids from all partitions are merged
	 * in a set. Example: partitions giving {7,8} and {8,9} yield {7,8,9}, so the reply is 8 + 3*4
	 * = 20 bytes.
	 */
	private byte[] handleBufferGets(ByteBuffer buff) {
		
		Set<Integer> pIds = new HashSet<Integer>();

		int size = buff.getInt();
		for (int i=0; i<size; i++) {
			pIds.add(buff.getInt());
		}
		
		int min = buff.getInt();
		int max = buff.getInt();
		
		Set<Integer> set = new HashSet<Integer>();
		for (int pId : pIds) {
			set.addAll(ITCompServer.getBufferIds(pId, min, max, mc));
		}
		
		buff = ByteBuffer.allocate(8 + set.size() * 4); // status + size + buffer ids buffer size
		buff.putInt(0);
		buff.putInt(set.size());
		for (int pId : set) {
			buff.putInt(pId);
		}
		return buff.array();
	}

	/**
	 * Payload is pid then userId; the reply is status 0 whatever the delete did.
	 */
	private byte[] handleBufferDelete(ByteBuffer buff) {

		int pId = buff.getInt();
		int userId = buff.getInt();
		
		ITCompServer.deleteBufferId(pId, userId, mc);
		
		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * Payload is pid then userId; the reply is status 0 whatever the insert did.
	 */
	private byte[] handleBufferInsert(ByteBuffer buff) {
		
		int pId = buff.getInt();
		int userId = buff.getInt();
		
		ITCompServer.insertBufferId(pId, userId, mc);
		
		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * Payload is six ints: this client's pid and bounds, then the foreign pid and bounds to
	 * absorb.
	 */
	private byte[] handleMerge(ByteBuffer buff) {

		int mypid = buff.getInt();
		int mylb = buff.getInt();
		int myub = buff.getInt();
		int fpid = buff.getInt();
		int flb = buff.getInt();
		int fub = buff.getInt();

		int result = 0;
		// check if my info is valid
		RangeData range = ITComp.rangeCache.get(mypid);
		if (range == null) {
			return ByteBuffer.allocate(4).putInt(1).array();
		}
		if (!range.getClient().equals(ITComp.myClientstr)) {
			result = 1;
		}
		if (mypid != range.getPid() || mylb != range.getLower() || myub != range.getUpper()) {
			result = 1;
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// Refused if any cached range overlapping the foreign interval is owned here, or if one
		// has exactly the foreign bounds under a pid other than fpid.
		List<RangeData> ranges = ITComp.rangeCache.searchAll(new Interval1D(flb, fub));
		
		if (ranges != null) {
			for (RangeData range2 : ranges) {
				
				if (range2.getClient().equals(ITComp.myClientstr)) {
					result = 1;
					break;
				}
				if (range2.getLower() == flb && range2.getUpper() == fub && fpid != range2.getPid()) {
					result = 1;
					break;
				}
			}
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// Drops every cached range overlapping the foreign interval before the merged range is
		// inserted.
		for (RangeData range2 : ranges) {
			ITComp.rangeCache.remove(range2.getInterval());
		}
		
		/*
		 * ORDER OF EVENTS: 
		 * 1. merge trees (hb tree and buffered hb tree)
		 * 2. change bounds
		 */

		// merge trees and buffers
		processMerge(mypid, fpid);

		// extend ranges
		int min = Math.min(mylb, flb);
		int max = Math.max(myub, fub);

		TempPartition t = ITCompServer.treeHandler.getTreePartition(mypid);
		t.setLowerBound(min);
		t.setUpperBound(max);

		// The old interval is dropped and the merged one inserted under the same pid, owned by
		// this client.
		ITComp.rangeCache.removeIntervalOnly(range.getInterval());
		ITComp.rangeCache.insert(new RangeData(new Interval1D(min, max), ITComp.myClientstr, mypid));

		// mark MERGED info
		ITComp.merged.put(fpid, ITComp.rangeCache.get(mypid));

		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * Merges the foreign partition into mypid's plain tree first, then into its buffered tree.
	 */
	private void processMerge(final int mypid, final int fpid) {
		// merge trees and buffers
		ITCompServer.treeHandler.getTreePartition(mypid).merge(fpid, mc);
		ITCompServer.bufferedTreeHandler.getTreePartition(mypid).merge(fpid, mc);
	}

	/**
	 * Payload is pid, current lb and ub, then new nlb and nub; validation matches handleMerge.
	 */
	private byte[] handleChangeBounds(ByteBuffer buff) {
		int pid = buff.getInt();
		int lb = buff.getInt();
		int ub = buff.getInt();
		int nlb = buff.getInt();
		int nub = buff.getInt();

		int result = 0;
		RangeData range = ITComp.rangeCache.get(pid);
		if (range == null) {
			return ByteBuffer.allocate(4).putInt(1).array();
		}
		if (!range.getClient().equals(ITComp.myClientstr)) {
			result = 1;
		}
		if (pid != range.getPid() || lb != range.getLower() || ub != range.getUpper()) {
			result = 1;
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		TempPartition t = ITCompServer.treeHandler.getTreePartition(pid);
		t.setLowerBound(nlb);
		t.setUpperBound(nub);

		// The cached entry is replaced, not edited, so lookups by interval see the new bounds.
		ITComp.rangeCache.remove(range.getInterval());
		ITComp.rangeCache.insert(new RangeData(new Interval1D(nlb, nub), ITComp.myClientstr, pid));

		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * Payload is pid, lb, ub and, optionally, a length-prefixed IP string and a port naming the
	 * client that takes the partition next.
	 */
	private byte[] handleRevokeLease(final ByteBuffer buff) {

		int pid = buff.getInt();
		int lb = buff.getInt();
		int ub = buff.getInt();

		System.out.println("Received REVOKE command for partition:" + pid);

		String ip = null;
		int port = -1;

		String clientstr = null;

		// The optional new-owner fields are detected only by whether bytes remain in the request.
		if (buff.hasRemaining()) { // IP and port of receipient client is added
			byte[] ipbytes = new byte[buff.getInt()];
			buff.get(ipbytes);
			ip = Utils.getStringFromBytes(ipbytes);
			port = buff.getInt();
			clientstr = ip + ":" + port;
		}

		int result = 0;
		RangeData range = ITComp.rangeCache.get(pid);
		
		// Refused when this node has no cached range or no lock for the partition.
		if (range == null || ITCompServer.lockHandler.getPartitionLock(pid) == null) {
			return ByteBuffer.allocate(4).putInt(1).array();
		}

		if (!range.getClient().equals(ITComp.myClientstr)) {
			result = 1;
		}
		if (pid != range.getPid() || lb != range.getLower() || ub != range.getUpper()) {
			result = 1;
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// The new owner's range is recorded before processRevoke runs.
		if (clientstr != null) { // client info was sent to this request
			ITComp.rangeCache.insert(new RangeData(new Interval1D(lb, ub), clientstr, pid));
		}

		processRevoke(pid);

		return ByteBuffer.allocate(4).putInt(result).array();
	}

	/**
	 * Revokes the lock first, then detaches the plain and buffered trees and flushes all their
	 * buffers through memcached. It then drops the cached range by pid and completes the revoke.
	 * The lock entry is removed last.
	 */
	private void processRevoke(final int pid) {

		LockPartition lock = ITCompServer.lockHandler.getPartitionLock(pid);
		lock.revoke();
		System.out.println("Revoke got the lock");
		TempPartition tree = ITCompServer.treeHandler.removeTree(pid);
		TempPartition bufferedTree = ITCompServer.bufferedTreeHandler.removeTree(pid);

		// flush buffers and partition
		tree.flushALLBuffer(mc);
		bufferedTree.flushALLBuffer(mc);

		ITComp.rangeCache.remove(pid);

		lock.completeRevoke();
		ITCompServer.lockHandler.removePartitionLock(pid);

		System.out.println("Revoke completed");
	}

	/**
	 * Payload is pid, lb and ub. The grant is refused if a lock for pid already exists or a cached
	 * range has exactly these bounds under a different pid.
	 */
	private byte[] handleGrantLease(final ByteBuffer buff) {

		int pid = buff.getInt();
		int lb = buff.getInt();
		int ub = buff.getInt();

		int result = 0;
		if (ITCompServer.lockHandler.getPartitionLock(pid) != null) {
			result = 1;
		}
		List<RangeData> ranges = ITComp.rangeCache.searchAll(new Interval1D(lb, ub));
		for (RangeData range : ranges) {
			if (range.getLower() == lb && range.getUpper() == ub && pid != range.getPid()) {
				result = 1;
				break;
			}
		}
		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// Overlapping cached ranges are dropped. Example: a cached 0..49 under pid 4 and a grant
		// of 0..99 to pid 6 leave only 0..99, owned here under 6.
		for (RangeData range : ranges) {
			ITComp.rangeCache.remove(range.getInterval());
		}

		// Creates the plain tree, the lock and the buffered tree with the granted bounds, then
		// caches the range as owned by this client.
		ITCompServer.treeHandler.addTree(pid, lb, ub);
		ITCompServer.lockHandler.addPartitionLock(pid);
		ITCompServer.bufferedTreeHandler.addTree(pid, lb, ub);
		
		ITComp.rangeCache.insert(new RangeData(new Interval1D(lb, ub), ITComp.myClientstr, pid));
		
		return ByteBuffer.allocate(4).putInt(result).array();
	}

	private byte[] handleRequestStats(final ByteBuffer buff) {

		// Reply is status 0, the byte length of the stats text, then its bytes.
		String stats = ITComp.getStats().toString(2);
		byte[] bytes = Utils.getBytesFromString(stats);

		// build a response
		return ByteBuffer.allocate(8 + bytes.length).putInt(0).putInt(bytes.length).put(bytes).array();
	}

	/**
	 * Payload is a pid count, the pids, x, y, then a length-prefixed key string.
	 */
	private byte[] handleRequestInsertInterval(final ByteBuffer buff) {

		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i=0; i<size; i++) {
			pids.add(buff.getInt());
		}
		
		int x = buff.getInt();
		int y = buff.getInt();

		byte[] keybytes = new byte[buff.getInt()];
		buff.get(keybytes);
		String key = Utils.getStringFromBytes(keybytes);

		boolean success = true;
		
		// Every partition is tried even after a failure; status is 1 if any insert returned false.
		for (Integer pid : pids) {
			boolean r = ITCompServer.insertInterval(x, y, pid, key, mc);
			if (!r) {
				success = false;
			}
		}
		
		if (success) {
			return ByteBuffer.allocate(4).putInt(0).array();
		} else {
			return ByteBuffer.allocate(4).putInt(1).array();
		}
	}

	/**
	 * The reply has no status: its first int is the interval count over all partitions. Each
	 * interval gives min, max, key count and length-prefixed keys.
	 */
	private byte[] handleRequestOverlappers(ByteBuffer buff) {

		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i=0; i<size; i++) {
			pids.add(buff.getInt());
		}
		
		int x = buff.getInt();
		int y = buff.getInt();

		List<IntervalData> list = new LinkedList<IntervalData>();
		// Starts at 4 for the count. Example: one interval with one key encoding to 2 bytes needs
		// 4 + 8 + 4 + (4 + 2) = 22 bytes.
		size = 4;
		
		for (Integer pid : pids) {
			List<IntervalData> data = ITCompServer.overlappers(x, y, pid, mc);
			for (IntervalData i : data) {
				size += 8; // min and max
				Set<String> keys = i.getKeys();
				size += 4;
				for (String k : keys) {
					size += 4 + Utils.getBytesFromString(k).length; // String length + bytes
				}
			}
			// A LinkedList keeps duplicates, so an interval returned by two partitions is sent
			// twice.
			list.addAll(data);
		}

		buff = ByteBuffer.allocate(size);
		buff.putInt(list.size());
		for (IntervalData i : list) {
			buff.putInt(i.getInterval().min);
			buff.putInt(i.getInterval().max);
			
			Set<String> keys = i.getKeys();
			buff.putInt(keys.size());
			for (String k : keys) {
				byte[] kbytes = Utils.getBytesFromString(k);
				buff.putInt(kbytes.length);
				buff.put(kbytes);
			}
		}
		return buff.array();
	}

	/**
	 * Payload is a pid count, the pids, x and y.
	 */
	private byte[] handleDeleteInterval(final ByteBuffer buff) {

		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i=0; i<size; i++) {
			pids.add(buff.getInt());
		}
		
		int x = buff.getInt();
		int y = buff.getInt();

		int status = 0;
		// Every partition is tried; status is 1 if any of them returned null.
		for (Integer pid : pids) {
			IntervalData i = ITCompServer.deleteInterval(x, y, pid, mc);

			if (i == null) {
				status = 1;
			}
		}
		return ByteBuffer.allocate(4).putInt(status).array();
	}

	/**
	 * Payload is a pid count, the pids, x, y and a lease mode; one acquire is made per distinct
	 * pid.
	 */
	private byte[] handleRangeLease(final ByteBuffer buff) {
		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i=0; i<size; i++) {
			pids.add(buff.getInt());
		}
		
		int x = buff.getInt();
		int y = buff.getInt();
		int mode = buff.getInt();

		Map<Integer, Integer> leases = new HashMap<Integer, Integer>();
		for (Integer pid : pids) {
			int lease = ITCompServer.acquireLeaseOnRange(x, y, pid, mode);
			leases.put(pid, lease);
		}

		/*
		 * build response message: status, then number of pairs
		 * <index1, lease1> <index2, lease2>, with revoke info after each lease of -1
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(0);
			out.writeInt(leases.size());
			for (Integer pid : leases.keySet()) {
				out.writeInt(pid);
				int lease = leases.get(pid);
				out.writeInt(lease);

				// A lease of -1 is followed by a flag: 0 when no revoke info exists, otherwise 1.
				// The flag 1 is followed by the IP length and bytes, the port, and the other
				// holder's lower and upper bounds.
				if (lease == -1) {

					// find out who has now
					RangeData r = ITComp.getRevokedInfo(pid);
					if (r == null) {
						out.writeInt(0);
					} else {
						out.writeInt(1); // there is revoke info

						String client = r.getClient();
						// Client strings have the form ip:port, so token 0 is the IP and token 1
						// the port.
						String[] tokens = client.split(":");
						String ip = tokens[0];
						int port = Integer.parseInt(tokens[1]);
						
						out.writeInt(ip.length());
						out.writeBytes(ip);
						out.writeInt(port);
						out.writeInt(r.getLower());
						out.writeInt(r.getUpper());
					}
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				out.flush();
				out.close();
			}catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Payload is a pair count, (pid, lease) pairs, then the interval bounds a and b. A repeated
	 * pid keeps only its last lease because the map put overwrites.
	 */
	private byte[] handleRangeUnlease(final ByteBuffer buff) {

		int size = buff.getInt();
		
		Map<Integer, Integer> leases = new HashMap<Integer, Integer>();
		for (int i=0; i<size; i++) {
			int pid = buff.getInt();
			int lease = buff.getInt();
			leases.put(pid, lease);
		}
		
		int a = buff.getInt();
		int b = buff.getInt();

		int status = 0;
		// Every lease is released even after a failure; status is 1 if any release returned false.
		for (int pid : leases.keySet()) {
			boolean success = ITCompServer.releaseLeaseOnRange(a, b, pid, leases.get(pid));
			if (!success) {
				status = 1;
			}
		}

		return ByteBuffer.allocate(4).putInt(status).array();
	}

	/**
	 * Counts stopped handlers by looking up keys 0 up to handlercount-1 in the shared handler
	 * table.
	 */
	public int sumShutdownReqs() {
		int sum = 0;
		for (int i = 0; i < AsyncSocketServer.handlercount.get(); i++) {
			if (AsyncSocketServer.handlers.get(i).continueHandling == false) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Returns 0 for a single semaphore, otherwise a uniform random index in [0, NumSemaphores).
	 */
	public synchronized int getIndexForWorkToDo() {
		if (AsyncSocketServer.NumSemaphores == 1) {
			return 0;
		}
		return random.nextInt(AsyncSocketServer.NumSemaphores) % (AsyncSocketServer.NumSemaphores);
	}

	public SocketIO getSocket() {
		return socket;
	}

	public void setSocket(final SocketIO socket) {
		this.socket = socket;
	}

	/**
	 * Takes effect only at the next loop check in run, after the current blocking read returns.
	 */
	public void stopHandling() {
		continueHandling = false;
	}

	/**
	 * Writes name, state and stack frames for every registered handler, then every token worker.
	 * An exception is printed and whatever was built so far is returned.
	 */
	public static String generateThreadDump() {
		final StringBuilder dump = new StringBuilder();
		try {
			final Enumeration<RequestHandler> e = AsyncSocketServer.handlers.elements();
			RequestHandler rq = null;
			while (e.hasMoreElements()) {
				rq = e.nextElement();
				dump.append('"');
				dump.append(rq.getName());
				dump.append("\" ");
				final Thread.State state = rq.getState();
				dump.append("\n   java.lang.Thread.State: ");
				dump.append(state);
				final StackTraceElement[] stackTraceElements = rq.getStackTrace();
				for (final StackTraceElement stackTraceElement : stackTraceElements) {
					dump.append("\n        at ");
					dump.append(stackTraceElement);
				}
				dump.append("\n\n");
			}

			for (TokenWorker w : AsyncSocketServer.tokenWorkers) {
				dump.append('"');
				dump.append(w.getName());
				dump.append("\" ");
				final Thread.State state = w.getState();
				dump.append("\n   java.lang.Thread.State: ");
				dump.append(state);
				final StackTraceElement[] stackTraceElements = w.getStackTrace();
				for (final StackTraceElement stackTraceElement : stackTraceElements) {
					dump.append("\n        at ");
					dump.append(stackTraceElement);
				}
				dump.append("\n\n");
			}
		}catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return dump.toString();
	}
}
