/*
 * A key with a user value, plus the slot index and owning heap that LocatorHeap keeps up to date
 * through setIndex and setHeap so it can find the locator without searching. The index starts at
 * -1 until the locator is added.
 */
package prirono.util;

/**
 * A simple Locator implementation.
 */
public final  class LocatorImpl implements Locator {
	/**
	 * Compared by identity in belongsTo. It is null while the locator is outside any heap, which
	 * LocatorHeap.add requires and LocatorHeap.remove restores.
	 */
	private Object heap;
	private Object key;
	private Object value;
	private int index;
	
	//----PUBLIC INSTANCE METHODS
	
	@Override
	public final void setValue(Object value) {
		this.value = value;
	}
	
	//----CONSTRUCTORS

	/**
	 * Creates a Locator to be inserted into a {@link LocatorHeap}
	 */
	public LocatorImpl(Object key, Object userData) {
		this(key, userData, -1);
	}
	LocatorImpl(Object key, Object userData, int index) {
		this.key = key;
		this.value = userData;
		this.index = index;
	}
	
	//----LOCATOR INTERFACE METHODS
	
	@Override
	public final Object getValue() {
		return value;
	}
	
	@Override
	public final void setIndex(int index) {
		this.index = index;
	}
	@Override
	public final void setHeap(Object heap) {
		this.heap = heap;
	}
	@Override
	public final Object getKey() {
		return key;
	}

	/**
	 * Changing the key does not reorder the heap, so LocatorHeap.update must be called afterwards
	 * to restore the heap order.
	 */
	@Override
	public final Object replaceKey(Object newKey) {
		Object old = key;
		key = newKey;
		return old;
	}
	@Override
	public final int getIndex() {
		return index;
	}
	@Override
	public final String toString() {
		return 
				"LocatorImpl(" + key + ", " + 
				value + ") in heap " + 
				heap + "[" + index + "]";
	}
	@Override
	public final boolean belongsTo(Object heap) {
		return 
				this.heap == heap;
	}
}
