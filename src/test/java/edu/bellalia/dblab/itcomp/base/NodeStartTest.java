/*
 * Starts a single node that owns all four partitions of [0,1000] and checks its three handlers and
 * its range cache. It then sends 4-byte command codes over a raw loopback socket and shuts the
 * node down, checking that both the open connection and the listening port close.
 */
package edu.bellalia.dblab.itcomp.base;

import static org.junit.Assert.*;

import edu.bellalia.dblab.itcomp.TestSupport;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.server.ITCompServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;

public class NodeStartTest {

	/**
	 * Writes one int command and returns the first int of the reply; the tests expect 0.
	 */
	private static int ask(SocketIO s, int command) throws IOException {
		s.writeBytes(ByteBuffer.allocate(4).putInt(command).array());
		return ByteBuffer.wrap(s.readBytes()).getInt();
	}

	@Test
	public void startServeAndShutDown() throws Exception {
		int port = TestSupport.freePort();
		String me = TestSupport.localAddress() + ":" + port;
		ITComp node = new ITComp(0, 1000, 4, 2, new String[] { me }, true, "itcomp", null, hc -> new int[] { hc },
				false, false, false, false, null);

		// the only node owns all four partitions
		assertEquals(4, ITCompServer.treeHandler.getNumOfParitions());
		assertEquals(4, ITCompServer.lockHandler.getNumOfPartitions());
		assertEquals(4, ITCompServer.bufferedTreeHandler.getPartitions().size());
		assertEquals(me, ITComp.rangeCache.get(3).getClient());
		// The last partition, 3, runs from 750 through 1000, so it takes the upper bound
		// inclusively.
		assertEquals(750, ITComp.rangeCache.get(3).getLower());
		assertEquals(1000, ITComp.rangeCache.get(3).getUpper());

		// handshake, sync and stats requests over loopback
		SocketIO s = new SocketIO(new Socket("127.0.0.1", port));
		assertEquals(0, ask(s, 1000));
		// Command 1001 must raise syncCounter by exactly one.
		int synced = ITComp.syncCounter.get();
		assertEquals(0, ask(s, 1001));
		assertEquals(synced + 1, ITComp.syncCounter.get());
		// Command 999 replies with 0, a length, and that many bytes of a JSON object with tree and
		// lock arrays of one entry per partition.
		s.writeBytes(ByteBuffer.allocate(4).putInt(999).array());
		ByteBuffer buff = ByteBuffer.wrap(s.readBytes());
		assertEquals(0, buff.getInt());
		byte[] json = new byte[buff.getInt()];
		buff.get(json);
		JSONObject stats = new JSONObject(Utils.getStringFromBytes(json));
		assertEquals(4, stats.getJSONArray("tree").length());
		assertEquals(4, stats.getJSONArray("lock").length());
		// a thread dump has no reply and keeps the handler
		s.writeBytes(ByteBuffer.allocate(4).putInt(998).array());
		assertEquals(0, ask(s, 1000));

		// After shutdown, reading from the open handler must throw and a new connection must be
		// refused.
		node.shutdown();
		try {
			s.readBytes();
			fail("handler still open");
		} catch (IOException e) {
		}
		try {
			new Socket("127.0.0.1", port).close();
			fail("port still open");
		} catch (IOException e) {
		}
	}
}
