package prirono.collections.util;

import java.util.NoSuchElementException;

/** A map iterator over an ArrayMap that supports removing the current entry.
 */
public final class ArrayMapIterator implements MMapIterator {

	/** The current value. It should only be set with cached equal to true. */
	private Object value;

  /** The current key. It should only be set with cached equal to true. */
  private Object key;

  /** If we are in the mode of operation where a value has been
   *  asked for and then the key is asked for or a remove has been
   *  asked for then we cache until the next call to move forward
   *  is asked for.
   */
	private boolean cached;

  /** The index in the list of keys and values this element is iterating over. */
	private int index;

	/**
	 * The ArrayMap that we are currently iterating over.
	 */
	final ArrayMap map;

	/**
	 * Reports the number of entries in the map, not how many are left to visit.
	 */
	@Override
  public int count() {
		return ArrayMap.keysOf(map).size();
	}

	private void advance() {
		if (!this.hasNext()) throw new NoSuchElementException();
		// A cached state means the entry at index has not been visited yet, either at the start or
		// after remove shifted the next entry down. So the index must not move.
		if (cached) {
		  cached=false;
		  key=value=null;
		}
		else index++;
	}

	@Override
  public Object nextKey() {
		this.advance();
		return currentKey();
	}

	@Override
  public Object getValue() {
	  if (cached) return value;
	  else return ArrayMap.valuesOf(map).get(index);
	}

	@Override
  public Object nextValue() {
		this.advance();
		return this.getValue();
	}

  public Object currentKey() {
    if (cached) return key;
    else return ArrayMap.keysOf(map).get(index);
	}

	@Override
  public boolean hasNext() {
		// When cached, index itself is the next unread entry. Otherwise the next one is index+1.
		if(cached) {
      return index<ArrayMap.keysOf(map).size();
		}
		else {
      return (index+1)<ArrayMap.keysOf(map).size(); 
		} 
	}

	/** Creates an iterator over the given ArrayMap.
	 * @param map the map to iterate over
	 */
	public ArrayMapIterator(ArrayMap map){
	  this.map=map;
	  // Starting cached makes the first advance land on index 0 without incrementing.
	  index=0;cached=true;
	}


  @Override
  public Object remove(){
    // Removes the current entry and caches it
    // until the iterator moves forward.
    if (cached) {
      return value;
    }
    cached=true;
    // Both lists drop index, which keeps keys and values paired.
    key=ArrayMap.keysOf(map).removeAt(index);
    value=ArrayMap.valuesOf(map).removeAt(index);
    return value;
  }
}
