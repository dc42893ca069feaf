/*
 * An abstract text target. Subclasses implement the typed append methods, and append(char) and
 * append(Object) forward to appendChar and appendObject.
 */
package prirono.util;

/**
 * A text target. Every append appends and returns the sink.
 */
public abstract class Sink {
	public abstract Sink appendString(String text);
	public abstract Sink appendChar(char c);
	public abstract Sink appendObject(Object o);
	public abstract Sink appendInt(int i);
	public abstract Sink appendLong(long l);
	public abstract Sink appendCodePoint(int c);
	/**
	 * Protected, so only subclasses and same-package code can call it.
	 */
	protected abstract Sink appendStr(String text);

	public Sink append(char c) {
		return appendChar(c);
	}

	public Sink append(Object o) {
		return appendObject(o);
	}
}
