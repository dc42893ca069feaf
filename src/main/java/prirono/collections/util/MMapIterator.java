package prirono.collections.util;

public interface MMapIterator extends MIterator, IMapIterator {
	/** Moves to the next entry and returns its value. */
	Object nextValue();
}
