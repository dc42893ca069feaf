package prirono.util;

/**
 * A growable list of strings.
 */
public final  class StringList implements StringCollection {
	private int count 		= 0;
	private String items[];
	
	//----PUBLIC INSTANCE METHODS
	
	public boolean isEmpty() {
		return count == 0;
	}
	
	public void push(String item) {
		grow();
		items[count++] = item;
	}

	/**
	 * If you know how many items you will eventually
	 * add to the list, you can set the initial capacity.
	 */
	public StringList(int capacity) {
		if (capacity != 0)
			this.items = new String[capacity];	
		else
			this.items = Bytes.EMPTY_STRINGS;
	}
	
	public void clear() {
		for (int i=0; i<count; i++) {
			// Nulls the used slots so the strings can be collected; capacity is kept.
			items[i] = null;
		}
		count = 0;
	}
	
	private void grow() {
		if (count == items.length) {
			// Example: 64 slots become 96. The floor of 4 is needed because 3*0/2 is 0 and 3*1/2
			// is 1.
			int newCapacity = 3 * items.length / 2; //grow 50%
			String[] newItems = new String[Math.max(newCapacity, 4)]; 
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}
	}
	
	public int size() {
		return count;
	}
	
	public String get(int index) {
		// Checked only against capacity: an index from count up to capacity returns null instead
		// of throwing.
		return items[index];
	}
	/**
	 * Specified initial capacity is 64.
	 */
	public StringList() {
		this(64);
	}
	
	/**
	 * Convenience. {@link ByteStrings#join} using the items and size of this list.	 */
	@Override
	public String toString() {
		return ByteStrings.join(items, 0, count);
	}
}
