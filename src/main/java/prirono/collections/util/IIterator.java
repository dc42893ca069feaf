/*
 * Iterates keys; next defaults to nextKey, so implementers supply hasNext and nextKey.
 */
package prirono.collections.util;

public interface IIterator {
	boolean hasNext();
	Object nextKey();

	default Object next() {
		return nextKey();
	}
}
