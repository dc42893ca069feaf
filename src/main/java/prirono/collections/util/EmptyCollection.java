/*
 * Represents a collection with no elements: sizes and key counts are zero, lookups return false,
 * both iterator methods return the shared EmptyIterator instance, and getFirstKey throws
 * NoSuchElementException.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.util.Bytes;

public class EmptyCollection implements Collection {

	/**
	 * Singleton access.
	 */
	public static final MapCollection EMPTY = new EmptyMap();

  public final IMapIterator immutableIterator() {
		return EmptyIterator.INSTANCE;
	}

	@Override
  public final int size() {
		return 0;
	}

	@Override
	public final String toString() {
		return "[]";
	}

	@Override
  public final Object getFirstKey() {
		throw new NoSuchElementException();
	}

	@Override
  public final int keys(Object[] out) {
		return 0;
	}

	@Override
  public final boolean containsKey(Object k) {
		return false;
	}

	@Override
	public IIterator iterator() {
		return immutableIterator();
	}

	@Override
  public final int keys(Object[] out, int off) {
		return 0;
	}

	@Override
  public final boolean isEmpty() {
		return true;
	}

	@Override
  public final Object[] keys() {
		// Returns the shared array from Bytes instead of allocating a new one on each call.
		return Bytes.EMPTY_OBJECTS;
	}

	EmptyCollection() {}
}
