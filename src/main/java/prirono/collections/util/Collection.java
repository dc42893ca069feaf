/*
 * Contract for a keyed collection: size and emptiness, membership, first key, key copying and
 * iteration.
 */
package prirono.collections.util;

public interface Collection {
	int size();
	boolean isEmpty();
	boolean containsKey(Object key);
	Object getFirstKey();
	Object[] keys();
	int keys(Object[] out);
	int keys(Object[] out, int off);
	IIterator iterator();
}
