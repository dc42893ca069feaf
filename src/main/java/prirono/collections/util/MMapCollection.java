/*
 * Contract for a mutable map: lookup, put, remove, bulk copy, and read-only and removal-capable
 * iterators.
 */
package prirono.collections.util;

public interface MMapCollection extends MapCollection {
	Object get(Object key);
	Object put(Object key, Object value);
	Object remove(Object key);
	void putAll(MapCollection map);
	IMapIterator immutableIterator();
	MMapIterator mapIterator();
}
