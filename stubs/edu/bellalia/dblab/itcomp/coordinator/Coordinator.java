/*
 * Stand-in for the coordinator, a separate program that commands the ITComp nodes; it is not part
 * of this project. It registers the nodes that handshake with it and sends them the commands typed
 * on standard input, printing each status. It has no placement policy of its own.
 *
 * Usage: Coordinator <port>, then lines such as
 *   grant <node> <pid> <lb> <ub>
 *   revoke <node> <pid> <lb> <ub> [<new owner host:port>]
 *   bounds <node> <pid> <lb> <ub> <new lb> <new ub>
 *   merge <node> <pid> <lb> <ub> <other pid> <other lb> <other ub>
 * where <node> is host:port.
 */
package edu.bellalia.dblab.itcomp.coordinator;

import edu.bellalia.dblab.itcomp.base.SocketIO;
import edu.bellalia.dblab.itcomp.base.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class Coordinator {

	public static void main(String[] args) throws IOException {
		listen(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank())
				continue;
			try {
				System.out.println("status " + send(line));
			} catch (Exception e) {
				System.out.println("Error: " + e);
			}
		}
	}

	// accept node handshakes on port, each connection in its own thread
	public static void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port);
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> register(s)).start();
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}).start();
	}

	// handshake 1000: int length + bytes of the node's host:port, answered with status 0
	private static void register(Socket s) {
		try {
			SocketIO sock = new SocketIO(s);
			while (true) {
				ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
				buff.getInt();
				byte[] client = new byte[buff.getInt()];
				buff.get(client);
				sock.writeBytes(ByteBuffer.allocate(4).putInt(0).array());
				System.out.println("Registered node " + Utils.getStringFromBytes(client));
			}
		} catch (IOException e) {
			// the node closed the connection
		}
	}

	/** Sends one command line to its node as the request RequestHandler reads; returns the status. */
	public static int send(String line) throws IOException {
		String[] t = line.trim().split("\\s+");
		int command = switch (t[0]) {
			case "grant" -> 7;
			case "revoke" -> 9;
			case "bounds" -> 12;
			case "merge" -> 13;
			default -> throw new IllegalArgumentException("unknown command " + t[0]);
		};
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(command);
		for (int i = 2; i < t.length; i++) {
			if (t[i].contains(":")) { // new owner: ip then port
				String[] owner = t[i].split(":");
				byte[] ip = Utils.getBytesFromString(owner[0]);
				out.writeInt(ip.length);
				out.write(ip);
				out.writeInt(Integer.parseInt(owner[1]));
			} else {
				out.writeInt(Integer.parseInt(t[i]));
			}
		}
		String[] node = t[1].split(":");
		SocketIO sock = new SocketIO(new Socket(node[0], Integer.parseInt(node[1])));
		try {
			sock.writeBytes(bos.toByteArray());
			return ByteBuffer.wrap(sock.readBytes()).getInt();
		} finally {
			sock.closeAll();
		}
	}
}
