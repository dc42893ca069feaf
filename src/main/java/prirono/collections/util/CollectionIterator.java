package prirono.collections.util;

/**
 * An iterator over the elements of a collection.
 */
public interface CollectionIterator extends IIterator {
	CollectionIterator EMPTY = EmptyIterator.INSTANCE;
}
