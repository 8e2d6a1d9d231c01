/*
 * Forwards all writes to the socket's output stream, which is fetched once at construction.
 * close() closes that stream, and then closes the socket only when this wrapper owns it. Both
 * references are then nulled, so a second close() does nothing, but a write after close() throws
 * NullPointerException.
 */
package nl.zendefen.core.io.streams.output;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;

public class SocketOutputStream extends OutputStream {
	
	private Socket sock;
	private final boolean owns_sock;
	/**
	 * Set to null by close(); the write methods do not check it.
	 */
	private OutputStream output;
	
	/**
	 * @param socket The socket to wrap in this wrapper 
	 * @param ownsSocket if 'true' then close() will also close the specified Socket;
	 * 					 if 'false' then close() will not close the specified Socket.
	 */
	public SocketOutputStream(Socket socket, boolean ownsSocket) throws IOException {
		this.sock = Objects.requireNonNull(socket);		
		owns_sock = ownsSocket;
		output = socket.getOutputStream();
	}

	@Override
	public void write(int value) throws IOException {
		output.write(value);
		
	}

	@Override
	public void write(byte[] array, int offset, int length) throws IOException {
		output.write(array, offset, length);
	}
	

	@Override
	public void close() throws IOException {
		if (output != null) {
			output.close();
		}
		output = null;
		
		if (owns_sock && sock != null) {
			sock.close();
		}
		sock = null;
	}
	
}
