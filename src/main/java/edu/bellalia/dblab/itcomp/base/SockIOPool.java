package edu.bellalia.dblab.itcomp.base;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

/**
 * Up to size connections to one server "host:port". A connection to a server that does not accept
 * yet is retried until it does, since nodes start in any order.
 */
public class SockIOPool {
	private String host;
	private int port;
	private int size;
	private int opened = 0;
	private LinkedList<SocketIO> idle = new LinkedList<SocketIO>();

	public SockIOPool(String server, int size) {
		String[] tokens = server.split(":");
		host = tokens[0];
		port = Integer.parseInt(tokens[1]);
		this.size = size;
	}

	public SocketIO getConnection() {
		synchronized (this) {
			// wait for a check-in when all connections are out
			while (idle.isEmpty() && opened >= size) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!idle.isEmpty())
				return idle.removeFirst();
			opened++;
		}
		while (true) {
			try {
				return new SocketIO(new Socket(host, port));
			} catch (IOException e) {
				// the server is not up yet
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public synchronized void checkIn(SocketIO sock) {
		idle.addLast(sock);
		notify();
	}
}
