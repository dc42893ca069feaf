package prirono.collections.util;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Walks a NodeList from a start index. A change to the list other than through this iterator's
 * remove makes the next call throw ConcurrentModificationException.
 */
public final class NodeListIterator implements MListIterator {
	private final NodeList list;
	private int index;
	private Node next;
	private Node last;
	private int expectedModCount;

	public NodeListIterator(NodeList list, int start) {
		this.list = list;
		this.index = start;
		this.next = start < NodeList.sizeOf(list) ? NodeList.nodeAt(list, start) : null;
		this.expectedModCount = NodeList.modCountOf(list);
	}

	private void checkMod() {
		if (NodeList.modCountOf(list) != expectedModCount) throw new ConcurrentModificationException();
	}

	/** The size of the list. */
	@Override
	public int count() {
		return NodeList.sizeOf(list);
	}

	@Override
	public boolean hasNext() {
		return index < NodeList.sizeOf(list);
	}

	@Override
	public Object nextKey() {
		checkMod();
		if (!hasNext()) throw new NoSuchElementException();
		last = next;
		next = next.next;
		index++;
		return last.value;
	}

	/** Removes the element returned last and returns it. */
	@Override
	public Object remove() {
		checkMod();
		if (last == null) throw new IllegalStateException();
		Object value = last.value;
		NodeList.removeNodeFrom(list, last);
		last = null;
		index--;
		expectedModCount = NodeList.modCountOf(list);
		return value;
	}
}
