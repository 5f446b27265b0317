/*
 * Wraps a socket channel together with an optional direct write buffer; a returns the channel and
 * p closes it.
 */
package rts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking socket channel with a write buffer that is allocated on first use.
 */
public class d {
	private final SocketChannel channel;

	/**
	 * The write buffer; null until n(int) allocates it.
	 */
	protected ByteBuffer d;

	public d(SocketChannel channel) {
		this.channel = channel;
	}

	public SocketChannel a() {
		return channel;
	}

	/**
	 * Allocates a write buffer of the given size.
	 */
	protected void n(int size) {
		// Each call allocates a new direct buffer and replaces the previous one; closing the
		// channel leaves the buffer in place.
		d = ByteBuffer.allocateDirect(size);
	}

	/**
	 * Closes the channel.
	 */
	public void p() throws IOException {
		channel.close();
	}
}
