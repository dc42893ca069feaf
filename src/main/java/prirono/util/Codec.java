package prirono.util;

import prirono.Pair;

/**
 * Compact binary encoding of headers and frames.
 */
public final  class Codec {
	/**Encodes the header into a byte array.*/
	public static byte[] encode(Pair header) {
		final PacketBuffer b = new PacketBuffer(
								  2 + 
								  (header.value().isCompact() ? 4 : 18)
							  );
		header.writeTo(b, 0);
		return b.takeArray();
	}
	
	/**
	 * Wraps the packet in a frame that starts with the type byte 3
	 * followed by the low five bytes of len, least significant first.
	 */
	public static Frame frame(byte[] pack, long len) {
		PacketBuffer out = new PacketBuffer();
		out.writeByte((byte)3);
		// Five little-endian bytes hold lengths below 2^40; higher bits are dropped. Example: len
		// 0x0102030405 writes 05 04 03 02 01.
		out.writeByte((byte)(len & 0xFF));
		out.writeByte((byte)((len >> 8) & 0xFF));
		out.writeByte((byte)((len >> 16) & 0xFF));
		out.writeByte((byte)((len >> 24) & 0xFF));
		out.writeByte((byte)((len >> 32) & 0xFF));
		out.writeBytes(pack);
		return new FrameWrapper(out.asBuffer());
	}
}
