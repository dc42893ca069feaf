package prirono;

import prirono.util.PacketBuffer;

/**
 * A header: a name value and the text that follows it.
 */
public final class Pair {
	private final Value name;
	private final String tail;

	public Pair(Value name, String tail) {
		this.name = name;
		this.tail = tail;
	}

	public Value value() {
		return name;
	}

	public String tail() {
		return tail;
	}

	/**
	 * Writes a kind byte (1 compact, 2 full), the count of name bytes written, then the name's
	 * ASCII bytes from index offset on.
	 */
	public void writeTo(PacketBuffer out, int offset) {
		byte[] b = name.bytes();
		out.writeByte((byte)(name.isCompact() ? 1 : 2));
		out.writeByte((byte)(b.length - offset));
		for (int i = offset; i < b.length; i++) out.writeByte(b[i]);
	}

	@Override
	public String toString() {
		return name + ": " + tail;
	}
}
