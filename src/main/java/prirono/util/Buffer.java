/*
 * A Sink backed by a single StringBuilder. Every append variant, including putChar, append(String)
 * and the protected appendStr, appends to that builder and returns this buffer, so calls chain.
 * toString gives all the accumulated text. The no-argument constructor starts with capacity 16,
 * and the builder grows as needed.
 */
package prirono.util;

/**
 * A growable text buffer.
 */
public final class Buffer extends Sink {
	private final StringBuilder sb;

	public Buffer() {
		this(16);
	}

	public Buffer(int capacity) {
		sb = new StringBuilder(capacity);
	}

	public Buffer append(String s) {
		sb.append(s);
		return this;
	}

	@Override
	public Buffer append(Object o) {
		sb.append(o);
		return this;
	}

	@Override
	public Buffer append(char c) {
		sb.append(c);
		return this;
	}

	public Buffer putChar(char c) {
		sb.append(c);
		return this;
	}

	@Override
	public Buffer appendString(String text) {
		sb.append(text);
		return this;
	}

	@Override
	public Buffer appendChar(char c) {
		sb.append(c);
		return this;
	}

	@Override
	public Buffer appendObject(Object o) {
		sb.append(o);
		return this;
	}

	@Override
	public Buffer appendInt(int i) {
		sb.append(i);
		return this;
	}

	@Override
	public Buffer appendLong(long l) {
		sb.append(l);
		return this;
	}

	@Override
	public Buffer appendCodePoint(int c) {
		// Appends a whole Unicode code point, which takes two chars when it lies above the BMP.
		sb.appendCodePoint(c);
		return this;
	}

	@Override
	protected Buffer appendStr(String text) {
		sb.append(text);
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
