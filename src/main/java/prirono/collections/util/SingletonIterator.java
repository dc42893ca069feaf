/*
 * A single-entry map iterator. A done flag flips on the first nextKey, after which hasNext is
 * false, a second nextKey throws, and getValue becomes legal.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

/**
 * Yields one key once; getValue gives the value paired with it.
 */
public final class SingletonIterator implements IMapIterator {
	private final Object key;
	private final Object value;
	private boolean done;

	public SingletonIterator(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public Object nextKey() {
		if (done) throw new NoSuchElementException();
		done = true;
		return key;
	}

	@Override
	public Object getValue() {
		// The value is readable only after its key has been returned.
		if (!done) throw new IllegalStateException("getValue before nextKey");
		return value;
	}
}
