/*
 * An empty map whose map iterator is always the same shared EmptyIterator.INSTANCE object.
 */
package prirono.collections.util;

/**
 * The immutable empty map.
 */
final class EmptyMap extends EmptyCollection implements MapCollection {

	@Override
	public IMapIterator immutableMapIterator() {
		return EmptyIterator.INSTANCE;
	}
}
