package prirono.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A growable byte writer.
 */
public final class PacketBuffer {
	private byte[] buf;
	private int count;

	public PacketBuffer() {
		this(32);
	}

	public PacketBuffer(int capacity) {
		buf = new byte[Math.max(capacity, 1)];
	}

	private void ensure(int more) {
		if (count + more > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + more));
	}

	public void writeByte(byte b) {
		ensure(1);
		buf[count++] = b;
	}

	public void writeBytes(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, buf, count, b.length);
		count += b.length;
	}

	/** Returns the written bytes and leaves this buffer empty. */
	public byte[] takeArray() {
		byte[] ret = Arrays.copyOf(buf, count);
		count = 0;
		return ret;
	}

	/** The written bytes, shared with this buffer until it is written again. */
	public ByteBuffer asBuffer() {
		return ByteBuffer.wrap(buf, 0, count);
	}
}
