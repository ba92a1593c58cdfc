package edu.bellalia.dblab.itcomp.base;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on a port of all interfaces in a background thread and serves each accepted connection
 * with its own RequestHandler.
 */
public class AsyncSocketServer {
	public static final ConcurrentHashMap<Integer, RequestHandler> handlers = new ConcurrentHashMap<>();
	public static final AtomicInteger handlercount = new AtomicInteger(0);
	public static List<TokenWorker> tokenWorkers;
	public static int NumSemaphores;
	public static boolean verbose = false;

	private static ServerSocket server;
	private static Thread acceptor;

	public AsyncSocketServer(int numSemaphores, int numWorkers, int port, Class<? extends TokenWorker> workerClass) {
		NumSemaphores = numSemaphores;
		tokenWorkers = new ArrayList<TokenWorker>();
		try {
			for (int i = 0; i < numWorkers; i++) {
				tokenWorkers.add(workerClass.getDeclaredConstructor().newInstance());
			}
			server = new ServerSocket(port);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return;
		}
		final ServerSocket ss = server;
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket sock = ss.accept();
					int id = handlercount.getAndIncrement();
					RequestHandler handler = new RequestHandler(sock, id);
					handlers.put(id, handler);
					handler.start();
				}
			} catch (IOException e) {
				// closed by shutdown
				if (verbose) {
					System.out.println("AsyncSocketServer stopped accepting.");
				}
			}
		}, "AsyncSocketServer-" + port);
		acceptor.start();
	}

	public static void shutdown() {
		try {
			if (server != null) {
				server.close();
				// the port still accepts until the accepting thread has left accept()
				acceptor.join();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace(System.out);
		}
		// closing a handler's socket ends its blocking read
		for (RequestHandler handler : handlers.values()) {
			handler.stopHandling();
			handler.getSocket().closeAll();
		}
	}
}
