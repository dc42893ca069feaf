/*
 * Holds one element, fixed at construction, and answers every list query from it: size is one, the
 * list is never empty, and the first, last and indexed keys all return that element.
 */
package prirono.collections.util;

/**
 * Immutable collection containing one Object.
 */
public final class SingletonList implements IList {
   
  final private Object value;
  
  public SingletonList(final Object o){
    super();
    this.value=o;
  }
  
  @Override
  public IIterator iterator(){
    return new SingletonIterator(value,null);
  }

  
  @Override
  public int size(){
    return 1;
  }

  
  @Override
  public boolean isEmpty(){
    return false;
  }

  
  @Override
  public boolean containsKey(Object value){
    // A null argument matches only a null element; otherwise the argument's equals is called.
    return value==null?this.value==null:value.equals(this.value);
  }

  
  @Override
  public Object[] keys(){
      return new Object[]{value};
  }

  
  @Override
  public int keys(Object[] array){
      array[0]=value;
      return 1;
  }

  
  @Override
  public int keys(Object[] array, int start){
      array[start]=value;
      return 1;
  }

    @Override
    public Object getFirstKey() {
        return value;
    }

    @Override
    public Object get(int i) {
        // i is not checked, so any index returns the element.
        return value;
    }

    @Override
    public Object getLastKey() {
        return value;
    }

    @Override
    public String toString() {
        return "["+value+"]";
    }
}
