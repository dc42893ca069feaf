package prirono.collections.util;

/**
 * A collection of keys with a value each.
 */
public interface MapCollection extends Collection {
	IMapIterator immutableMapIterator();
}
