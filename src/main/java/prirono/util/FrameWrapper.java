package prirono.util;

import java.nio.ByteBuffer;

/**
 * A frame over a buffer of its bytes.
 */
public final class FrameWrapper implements Frame {
	public final ByteBuffer buffer;

	public FrameWrapper(ByteBuffer buffer) {
		this.buffer = buffer;
	}
}
