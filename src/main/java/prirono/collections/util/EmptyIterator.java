/*
 * Iterates over nothing as either a map or a list iterator: hasNext is always false, count is
 * zero, and each access or removal throws a RuntimeException.
 */
package prirono.collections.util;

public final class EmptyIterator implements MMapIterator, MListIterator {

	/**
	 * One shared instance is enough because the iterator holds no state.
	 */
	static final EmptyIterator INSTANCE=new EmptyIterator();


  @Override 
  public int count(){
      return 0;
  }

  @Override 
  public boolean hasNext(){
      return false;
  }

  @Override 
  public Object nextKey(){
      throw new RuntimeException("nextKey call on empty iterator");
  }

  @Override 
  public Object getValue(){
      throw new RuntimeException("getValue call on empty iterator");
  }

  @Override 
  public Object nextValue(){
      throw new RuntimeException("nextValue call on empty iterator");
  }

  @Override
  public Object remove() {
      throw new RuntimeException("remove call on empty iterator");
  }
}
