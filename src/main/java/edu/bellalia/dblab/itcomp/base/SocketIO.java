/*
 * Frames messages for the node sockets: a writer sends a length then bytes and flushes, a reader
 * takes back exactly one frame.
 */
package edu.bellalia.dblab.itcomp.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A socket carrying messages framed as an int length followed by that many bytes. */
public class SocketIO {
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public SocketIO(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public byte[] readBytes() throws IOException {
		// Reads a big-endian length, then blocks until that many bytes arrive; a stream ending
		// midway throws EOFException.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	public void writeBytes(byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
		// Without flushing, the frame could stay buffered while the peer waits.
		out.flush();
	}

	public Socket getSocket() {
		return socket;
	}

	public void closeAll() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}
}
