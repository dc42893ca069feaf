package prirono.util;

import java.util.NoSuchElementException;

import prirono.collections.util.CollectionIterator;

/**
 * Walks the locators of a heap in array order, not sorted order.
 */
public final class LocatorHeapIterator implements CollectionIterator {
	private final LocatorHeap heap;
	private int index;

	public LocatorHeapIterator(LocatorHeap heap) {
		this.heap = heap;
	}

	@Override
	public boolean hasNext() {
		return index < LocatorHeap.sizeOf(heap);
	}

	@Override
	public Object nextKey() {
		if (!hasNext()) throw new NoSuchElementException();
		return LocatorHeap.heapArray(heap)[++index];
	}
}
