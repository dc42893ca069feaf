/*
 * Wraps a RingList created with capacity 8 and forwards every operation to it unchanged. Both
 * elements and iterator return the ring list's listIterator, so removal and concurrent-change
 * checks are those of RingListIterator. add and append differ only in that append drops add's
 * boolean result.
 */
package prirono.collections.util;

/**
 * A growable list of objects in the order they were added.
 */
public final class ObjectList implements Collection {
	private final RingList list = new RingList(8);

	/**
	 * Identical to iterator; kept as a second name for the same walk.
	 */
	public IIterator elements() {
		return list.listIterator();
	}

	@Override
	public IIterator iterator() {
		return list.listIterator();
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public int size() {
		return list.size();
	}

	public Object get(int index) {
		return list.get(index);
	}

	public boolean add(Object o) {
		return list.add(o);
	}

	/**
	 * Same as add, but the boolean result is discarded.
	 */
	public void append(Object o) {
		list.add(o);
	}

	/** Appends the other list's elements; true if there were any. */
	public boolean addAll(ObjectList other) {
		return list.addAll(other.list);
	}

	@Override
	public boolean containsKey(Object key) {
		return list.containsKey(key);
	}

	@Override
	public Object getFirstKey() {
		return list.getFirstKey();
	}

	@Override
	public Object[] keys() {
		return list.keys();
	}

	@Override
	public int keys(Object[] out) {
		return list.keys(out);
	}

	@Override
	public int keys(Object[] out, int off) {
		return list.keys(out, off);
	}
}
