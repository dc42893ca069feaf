package prirono.util;

/**
 * Default implementation of {@link Appender}. The text will be retrievable as a String using the 
 * {@link #toString()} method.
 *  
 */
public final  class TextAppender extends Sink implements Appender {
	/**
	 * Every append writes here and returns this for chaining; toString reads the same buffer.
	 */
	public final StringBuffer buffer = new StringBuffer();
	
	/**
	 * Appends the collected text to the given sink.
	 */
	@Override
	public Sink writeTo(Sink out) {
		// Returns what out.appendString returns, not this appender.
		return out.appendString(buffer.toString());
	}
	@Override
	public Sink appendLong(long i) {
		buffer.append(i);
		return this;
	}
	@Override
	public String toString() {
		return buffer.toString();
	}
	@Override
	public Sink appendInt(int i) {
		buffer.append(i);
		return this;
	}
	@Override
	public Sink appendCodePoint(int c) {
		// Code points above U+FFFF are stored as two UTF-16 chars.
		buffer.appendCodePoint(c);
		return this;
	}
	@Override
	public Sink appendChar(char c) {
		buffer.append(c);
		return this;
	}
	@Override
	public Sink appendObject(Object text) {
		buffer.append(text);
		return this;
	}
	@Override
	public Sink appendString(String text) {
		buffer.append(text);
		return this;
	}
	@Override
	protected Sink appendStr(String text) {
		buffer.append(text);
		return this;
	}
}
