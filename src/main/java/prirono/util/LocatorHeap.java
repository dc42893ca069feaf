package prirono.util;

import prirono.collections.util.Collection;
import prirono.collections.util.CollectionIterator;
import prirono.collections.util.IIterator;
import prirono.collections.util.KeyComparator;

/**
 * A binary heap ordered by a comparator on the keys of its elements.
 * The elements are {@link Locator} objects, wrapping a key and
 * holding their index in the heap, so that {@link #update} and
 * {@link #remove} can find them without searching.
 */
public final  class LocatorHeap  implements Collection {
	/**
	 * Number of locators; they sit in heap[1..size], so the array is full once size reaches its
	 * length.
	 */
	private int size 				  = 0;
	private final KeyComparator comparator;
	// slot 0 is unused, the root is at index 1
	private Locator heap[];
	
	//----CONSTRUCTORS

	/**
	 * @param comparator compares the keys of the locators
	 */
	public LocatorHeap(KeyComparator comparator) {
		this.comparator = comparator;
		this.heap 			= new Locator[16];
	}
	
	//----PUBLIC BEHAVIOR

	/**
	 * Returns the root locator, or null if the heap is empty.
	 */
	public Locator findMin()
	{
		return (size == 0)
				? null
				: heap[1];
		
	}
	
	@Override
	public final int size()
	{
		return size;
	}
	private final boolean isRoot(int childIndex)
	{
		return (childIndex == 1);
	}
	private final void swap(int i , int j)
	{
		Locator tmp = heap[i];
		
		heap[i] = heap[j];
		heap[j] = tmp;
		heap[i].setIndex(i);
		heap[j].setIndex(j);
	}
	@Override
	public boolean containsKey(Object key)
	{
		for(int i = 1; i <= size; i++)
		{
			// Linear scan: a null key matches only by identity, any other key by equals.
			if(key == heap[i].getKey() || (key != null && key.equals(heap[i].getKey())))
				return true;
		}
		
		return false;
	}
	@Override
	public int keys(Object[] keysArray , int i)
	{
		for(int k = 0; k < size; k++)
		{
			// Copies keys in array order, not sorted order, starting at keysArray[i].
			keysArray[i + k] = heap[k + 1].getKey();
		}
		return size;
	}
	
	/**
	 * Replaces the array by one whose length is the smallest power of two
	 * (at least 16) above the size.
	 */
	public void grow()
	{
		int n = 16;
		while(n <= size)
		{
			n = n << 1;
		}
		
		Locator[] newHeap = new Locator[n];
		
		final boolean has0 = (heap.length == size);
		final int realSize = size - (has0 ? 1 : 0);
		System.arraycopy(heap, 1, newHeap, 1, realSize);
		heap = newHeap;
	}

	private final int parentOf(int index)
	{
		return index >>> 1;
	}

	public CollectionIterator locatorIterator()
	{
		return ( (isEmpty())
											? CollectionIterator.EMPTY
											: new LocatorHeapIterator(this));
	}

	/**
	 * Restores the heap order after the key of the given locator
	 * has changed.
	 */
	public void update(Locator locator) {
		// Locators do not report key changes to the heap, so call this after replaceKey or the
		// order is wrong.
		fixUp(checkIndex(locator));
	}
	private void fixUp(int start)
	{
		// A locator moved into a slot may be smaller than its parent or larger than a child; only
		// one of the two can apply.
		if(!isRoot(start) && comparator.compare(heap[start].getKey(), heap[parentOf(start)].getKey()) < 0)
		{
			swap(start, parentOf(start));
			siftUp(parentOf(start));
		}
		else
		{
			siftDown(start);
		}
	}

	public void remove(Locator locator)
	{
		int index = checkIndex(locator);
		
		// Fills the hole with the last locator. When the removed one is last, this writes it onto
		// itself and the next lines clear it.
		heap[index] = heap[size];
		heap[index].setIndex(index);
		heap[size] = null;
		// Frees the locator so that add accepts it again.
		locator.setHeap(null);
		
		// Shrinks first; fixUp runs only if the slot still holds a locator, that is, the removed
		// one was not last.
		if(index <= --size)
		{
			fixUp(index);
		}
	}

	@Override
	public IIterator iterator()
	{
		return locatorIterator();
	}

	public Locator add(Locator addLocator)
	{
		// A locator lives in one heap at a time; belongsTo(null) means it is free.
		if( !addLocator.belongsTo(null) )
		{
			throw new RuntimeException("Locator already belongs to a heap: " + addLocator);
		}
		
		addLocator.setHeap(this);
		
		// Grow before storing, so heap[size] exists. Example: adding a 16th locator to 16 slots
		// makes a 32-slot array and copies slots 1 to 15.
		if(++size == heap.length)
		{
			grow();
		}
		
		addLocator.setIndex(size);
		heap[size] = addLocator;
		siftUp(size);
		
		return addLocator;
	}

	@Override
	public Object[] keys()
	{
		Object[] keysArray = new Object[size];
		keys(keysArray, 0);
		
		return keysArray;
	}

	/**
	 * Checks that the locator's stored index still points back at it in this heap, and throws on
	 * any mismatch.
	 */
	private int checkIndex(Locator locator)
	{
		int index = locator.getIndex(); 
		
		if( !locator.belongsTo(this) )
		{
			throw new RuntimeException("The locator " + locator + " is not from this locator heap " + this) ;
		}
		else if(index > size)
		{
			throw new RuntimeException("Inconsitency in locatorheap at index " + index + ". Size: " + size);
		}
		else if(heap[index] != locator)
		{
			throw new RuntimeException("Inconsitency in locatorheap at index " + index + ".\nIs " + "      " + heap[index] + "\nExpected " + locator);
		}
		
		return index;
	}
	
	static int sizeOf(LocatorHeap h)
{
	return h.size;
}
	private void siftUp(int start)
	{
		while(!isRoot(start) && comparator.compare(heap[start].getKey(), heap[parentOf(start)].getKey()) < 0)
		{
			swap(start, parentOf(start));
			start = parentOf(start);
		}
	}
	private void siftDown(int start)
	{
		
		// The children of i are 2i and 2i+1; the loop stops when start has no child within size.
		for(int index = leftChild(start); index <= size; index = leftChild(index))
		{
			// Picks the smaller child; index < size guarantees that the right child exists.
			if(index < size && comparator.compare(heap[index].getKey(), heap[index + 1].getKey()) > 0)
		    index++;
			
			// Equal keys stop the sift, so ties are not swapped.
			if(comparator.compare(heap[start].getKey(), heap[index].getKey()) <= 0)
			{
		    break;
			}
			
			swap(start, index);
			start = index;
		}
	}
	private final int leftChild(int root)
	{
		return root << 1;
	}

	public Object peekKey()
	{
		return ( (size > 0)
		         ? heap[1].getKey()
		         : null);
	}

	@Override
	public int keys(Object array[])
	{
		return keys(array, 0);
	}
	public Locator removeMin()
	{
		if(size == 0)
			return null;
		
		Locator min 		 = heap[1];
		// Keep the root before remove overwrites heap[1].
		remove(heap[1]);
		
		return min;
	}
	
	static Locator[] heapArray(LocatorHeap h)
{
	return h.heap;
}

	@Override
	public boolean isEmpty()
	{
		return size == 0;
	}

	@Override
	public Object getFirstKey()
	{
		// Unlike peekKey, this throws NullPointerException on an empty heap.
		return findMin().getKey();
	}
}
