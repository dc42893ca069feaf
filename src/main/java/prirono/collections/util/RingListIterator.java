package prirono.collections.util;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Walks a RingList from a start index. A change to the list other than through this iterator's
 * remove makes the next call throw ConcurrentModificationException.
 */
public final class RingListIterator implements MListIterator {
	private final RingList list;
	private int index;
	private int last = -1;
	private int expectedModCount;

	public RingListIterator(RingList list, int start) {
		this.list = list;
		this.index = start;
		this.expectedModCount = RingList.modCountOf(list);
	}

	private void checkMod() {
		if (RingList.modCountOf(list) != expectedModCount) throw new ConcurrentModificationException();
	}

	/** The size of the list. */
	@Override
	public int count() {
		return RingList.sizeOf(list);
	}

	@Override
	public boolean hasNext() {
		return index < RingList.sizeOf(list);
	}

	@Override
	public Object nextKey() {
		checkMod();
		if (!hasNext()) throw new NoSuchElementException();
		last = index++;
		return list.rawAt(last);
	}

	/** Removes the element returned last and returns it. */
	@Override
	public Object remove() {
		checkMod();
		if (last < 0) throw new IllegalStateException();
		Object value = list.removeAt(last);
		index = last;
		last = -1;
		expectedModCount = RingList.modCountOf(list);
		return value;
	}
}
