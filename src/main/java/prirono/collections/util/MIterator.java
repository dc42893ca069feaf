package prirono.collections.util;

/**
 * An iterator that can remove the element it returned last.
 */
public interface MIterator extends IIterator {
	MListIterator EMPTY = EmptyIterator.INSTANCE;

	int count();
	Object remove();
}
