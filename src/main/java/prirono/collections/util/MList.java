/*
 * Contract for a mutable list: append, add, bulk add, add at front, and removal by index, from the
 * front or by object.
 */
package prirono.collections.util;

public interface MList extends IList {
	MListIterator listIterator();
	void append(Object object);
	boolean add(Object object);
	boolean addAll(Collection c);
	void addFirst(Object object);
	Object removeAt(int index);
	Object removeFirst();
	boolean remove(Object object);
}
