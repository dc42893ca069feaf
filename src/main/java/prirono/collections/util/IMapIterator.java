package prirono.collections.util;

/**
 * A map iterator: nextKey moves to the next entry and getValue reads its value.
 */
public interface IMapIterator extends IIterator {
	Object getValue();
}
