package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Assertions;
import prirono.Sized;
import prirono.util.ArrayBacked;
import prirono.util.Bytes;

/**
 * A list backed by a circular array.
 */
public final class RingList implements MList, ArrayBacked, Sized {

  /**
   * Physical layout: head is the slot of the first element, and tail is the slot just past the
   * last one, wrapping at elements.length. When the array is full, head equals tail and only size
   * tells full from empty.
   */
  protected Object[] elements;
  private int head;
  private int tail;
  private int size;
  private int modCount = 0;

  /**
   * Closes the gap by moving whichever side of index is shorter, so at most about half of the
   * elements are copied.
   */
  public Object removeAt(int index) {
    if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index+" of "+size);
    if (index==size) {
      return removeLast();
    } else if (index==0) {
      return removeFirst();
    }
    // We shift either one step to the right or
    // one step to the left depending on the size of 
    // the index
    int physical=toPhysical(index);
    // The removed value is kept here before its slot is overwritten by the shift.
    Object removed=elements[physical];
    elements[physical]=null;
    if (index<size/2) {
      // The run from head to physical does not wrap. Example: head=2, index=3, physical=5 copies
      // slots 2..4 into 3..5.
      if (head<physical) {
        System.arraycopy(elements,head     ,elements,head+1,index);                     
      } else {
        // The run wraps. Slots 0..physical-1 move right first, then the last array slot goes into
        // 0, then head..length-2 move right. This order keeps every value from being overwritten
        // before it is copied.
        System.arraycopy(elements,0,       elements,1,physical);           
        elements[0]=elements[elements.length-1];
        // If head is the last slot, moving it into slot 0 was the whole upper part.
        if (head!=elements.length-1) {
          System.arraycopy(elements,head ,elements,head+1,elements.length-head-1);
        }
      }
      // The old head slot now holds a duplicate. Clearing it drops the extra reference before the
      // head moves past it.
      elements[head]=null;
      advanceHead(1);
    } else {
      // Counts the elements from index to the end, including index itself.
      int remaining=size-index;              
      // Without a wrap, physical equals tail-remaining. Example: tail=8, remaining=3 moves slots
      // 6,7 into 5,6.
      if (tail-remaining >=0) {
        System.arraycopy(elements,tail-remaining+1,elements,tail-remaining,remaining-1);
      } else {
        // Wrapped case: shift left to the array end, pull slot 0 into the last slot, then shift
        // 1..tail-1 left.
        System.arraycopy(elements,physical+1      ,elements,physical     ,elements.length-physical-1);                      
        if (tail!=0) {
          elements[elements.length-1]=elements[0];
          System.arraycopy(elements,1,elements,0,tail-1);                      
        }
      }
      // retreatTail returns the old last slot, which now holds a duplicate, so it is cleared.
      int pos=retreatTail(1);
      elements[pos]=null;
    }
    return removed;
  }

  protected Object rawAt(int i) {
    return elements[toPhysical(i)];
  }

  @Override
  public boolean containsKey(Object key) {
    return indexOfFrom(0, key) >= 0;
  }

  /**
   * Moves head left by count slots with one wrap. The caller must already have room, because no
   * capacity is checked here.
   */
  private void prependSlots(int count) {
    modCount++;
    head-=count;
    if (head<0) {
      head+=elements.length;
    }
    this.size+=count;
  }

  /**
   * Removes count slots form the tail of the list.
   * It will return the new tail.
   */
  private int retreatTail(int count) {
    modCount++;
    tail-=count;
    if (tail<0) {
      tail+=elements.length;
    }
    this.size-=count;
    int ret=tail;
    // An emptied list is re-anchored at slot 0. ret keeps the position from before the reset, so
    // the caller clears the right slot.
    if (this.size==0) head=tail=0;
    return ret;
  }

  @Override 
  public Object getFirstKey() {
    if (size==0) throw new NoSuchElementException();
    return elements[head];
  }

  public void clear() {
    if (size==0) return;
    // A wrapped ring has end > length. Example: length 10, head 8, size 4 clears 8..9 and then
    // 0..1 (tail=2).
    int end=head+size;
    int stop=Math.min(elements.length,end);
    if (elements.length<end) {
      for (int i=0;i<tail;i++) elements[i]=null;
    }
    for (int i=head;i<stop;i++) elements[i]=null;
    head=tail=size=0;
    modCount++;
  }

  public boolean remove(Object object){
    int index=indexOfFrom(0,object);
    if (index>=0) {
      removeAt(index);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean equals(Object object) {
    // Only another RingList can be equal. Elements are compared in logical order, with null equal
    // only to null.
    if (!(object instanceof RingList)) {
      return false;
    } else {        
      RingList other=(RingList)object;
      if (size!=other.size()) {
        return false;
      } else {
        for (int i=0;i<size;i++) {
          Object o1=get(i);
          Object o2=other.get(i);
          if (o1==null) {
            if (o2!=null) return false;
          } else {
            if (!o1.equals(o2)) 
              return false;
          }            
        }
        return true;
      }
    }
  }

  /**
   * Copies the ring unwrapped into a new array, so head becomes 0 and tail becomes this.size. The
   * new length must exceed this.size.
   */
  private void resize(int capacity) {
    Object[] newElements=new Object[capacity];
    // The size of the part at the end of the ring-buffer.
    int end=Math.min(this.size,elements.length-head);
    System.arraycopy(elements,head,newElements,0,end);
    if (end!=this.size) {
      System.arraycopy(elements,0,newElements,end,this.size-end);
    }
    head=0;
    tail=this.size;
    elements=newElements;
  }

  private void ensureCapacity(int count) {
    if (this.size+count>elements.length) {
      // Grows to the larger of 1.5 times the length or the needed size plus the request again.
      // Examples: length 30, size 30, request 1 gives 45; an empty array with request 1 gives 2.
      int newSize=Math.max((elements.length*3)/2,this.size+count*2);
      resize(newSize);
    }
  }

  /** Creates an initial empty list with a pre-allocated space for a number of elements */
  public RingList(int initialSize,final boolean synchronization) {
    if (initialSize<0) Assertions.check(false,"Arraylist must be initialized with at least 0 elements. Was "+initialSize);
    // The shared empty array is never written, because the first add grows it through
    // ensureCapacity.
    if (initialSize==0) {
      this.elements=Bytes.EMPTY_OBJECTS;
    }
    else {
      if (synchronization) {
        this.elements=new Object[initialSize];
      }
      else {
        elements=new Object[initialSize];
      }
    }
    tail=0;
    head=0;
    size=0;
  }

  /** Creates an empty list with room for 30 elements */
  public RingList() {
    this(30);
  }

  /**
   * Searches from a logical index to the end and returns a logical index, or -1.
   */
  public int indexOfFrom(int index,Object element){
    if (size==0) return -1;
    if (index>=size) return -1;        
    int physical=toPhysical(index);
    // All elements from index to here.
    int indToEnd=physical<tail? tail : elements.length;
    if (element==null) {
      for (int i = physical; i<indToEnd;i++){
        if (elements[i] == null){
          return toIndex(i);
        }
      }
      if (physical>=tail) {
        for (int i = 0; i<tail;i++) {
          if (elements[i] == null){
            return toIndex(i);
          }
        }
      }
      return -1;           
    } else {
      for (int i = physical; i<indToEnd;i++){
        if (element.equals(elements[i])){
          return toIndex(i);
        }
      }
      if (physical>=tail) {
        for (int i = 0; i<tail;i++) {
          if (element.equals(elements[i])){
            return toIndex(i);
          }
        }
      }
      return -1;
    }
  }

  /**
   * Create a ArrayList with a preallocated array of elements to add to the list.
   * If do copy the elements in another array then a new array with the size of the elements is created and the 
   * elements will be copied into that array. If not the array is used as the backing-array for this list.
   */
  public RingList(Object[] elements,int offset, int count, boolean copy) {
    // With copy false the caller's array becomes the backing store starting at offset, so writes
    // through either one are seen by both.
    if (elements==null) Assertions.check(false,"Arraylist created with nullpointer.");        
    if (offset<0) Assertions.check(false,"Arraylist must be with a positiv offset.");
    if (count<0) Assertions.check(false,"Arraylist cannot be initialized with a negative size of elements");
    if (copy) {
      // Copy elements into a new array.
      if (count==0) {
        this.elements=Bytes.EMPTY_OBJECTS;
      } else {
        this.elements=new Object[count];
        System.arraycopy(elements, offset, this.elements, 0,count);
      }
      head=0;
    } else {
      // Else we just use the passed in array.
      this.elements=elements;
      head=offset;
    }
    // advanceTail sets size to count and wraps tail. A copy of 5 into a length-5 array ends with
    // tail 0, a full ring.
    tail=head;
    advanceTail(count);
  }

  /**
   * Assumes 0 <= i < length, so one subtraction is enough. Example: length 10, head 7, i 5 gives
   * 2.
   */
  private int toPhysical(int i) {
    int unwrapped=head+i;
    return unwrapped>=elements.length?unwrapped-elements.length:unwrapped;
  }

  public void transferFrom(RingList o){
    // Reserves room once, then drains o, which is left empty.
    ensureCapacity(o.size());
    while (o.size()>0) append(o.removeFirst());
  }

  @Override
  public int keys(Object[] a, int offset){
    if (a==null) Assertions.check(false,"toArray called with nullpointer");
    // The size of the part at the end of the ring-buffer.
    int end=Math.min(size,elements.length-head);
    System.arraycopy(elements,head,a,offset,end);
    if (end!=size) {
      System.arraycopy(elements,0,a,offset+end,size-end);
    }
    return size;
  }

  /**
   * Create a ArrayList with a preallocated array to either become the actual backing store or to get copied into that array.
   * If do copy the elements in another array then a new array with the size of the elements is created and the 
   * elements will be copied into that array. If not the array is used as the backing-array for this list.
   */        
  public RingList(final Object[] elements, boolean copy) {
    this(elements,0,elements.length,copy);
  }

  public boolean appendAll(Object[] elements){
    if (elements==null || elements.length==0) return false;
    ensureCapacity(elements.length);
    // After ensureCapacity the input fits in at most two runs: tail to the array end, then from
    // slot 0.
    int c=Math.min(elements.length,this.elements.length-tail);                
    // Copy first part.
    System.arraycopy(elements, 0, this.elements,tail,c);
    // ... and the part after (if any)
    if (elements.length>c) {
      System.arraycopy(elements, c,this.elements,0,elements.length-c);
    }
    advanceTail(elements.length);
    return true;
  }

  public Object removeFirst() {
    if (size==0) throw new NoSuchElementException();
    Object ret=elements[head];
    elements[head]=null;
    advanceHead(1);
    return ret;
  }

  /**
   * Inverse of toPhysical.
   */
  private int toIndex(int position){
    int ret=position-head;
    return ret<0?ret+elements.length:ret;
  }

  private void advanceTail(int number) {
    modCount++;
    // Move the tail towards the right.
    tail+=number;
    // number must not exceed the length, because only one wrap is undone.
    if (tail>=elements.length) tail-=elements.length;
    size+=number;
  }

  @Override
  public Object[] keys(){
    Object[] ret=new Object[size];
    keys(ret,0);
    return ret;
  }

  public int indexOf(Object element) {
    return indexOfFrom(0, element);
  }

  @Override
  public void append(Object object) {
    add(object);
  }

  public void addFirst(final Object element) {
    // Capacity comes first because a resize resets head to 0. Moving head before that would point
    // into the old layout.
    ensureCapacity(1);
    prependSlots(1);
    this.elements[head]=element;
  }

  /** appends it to the tail of the list */
  @Override
  public boolean add(final Object element) {
    ensureCapacity(1);
    // tail is always a free slot here, since ensureCapacity left room for one more.
    this.elements[tail]=element;
    advanceTail(1);
    return true;
  }

  private void advanceHead(int number) {
    modCount++;
    // Move the head  towards the right.
    this.head+=number;
    if (this.head>=elements.length) this.head-=elements.length;
    this.size-=number;
    if (this.size==0) head=tail=0;
  }

  public boolean appendAll(IList a) {
    if (a==null || a.isEmpty()) return false;
    ensureCapacity(a.size());
    for (int i=0, s=a.size();i<s;i++) {
      this.elements[tail]=a.get(i);
      advanceTail(1);                
    }
    return true;      
  }

  /**
   * a.keys fills from slot 0 into an array of exactly a.size(), so tail wraps to 0.
   */
  public RingList(Collection a){
    if(a.isEmpty()) {
      this.elements=Bytes.EMPTY_OBJECTS;
    }
    else {
      this.elements=new Object[a.size()];
      a.keys(this.elements);
      advanceTail(a.size());
    }
  }

  @Override
  public boolean addAll(Collection a) {
    if (a==null || a.isEmpty()) return false;
    int size=a.size();
    ensureCapacity(size);
    // Fast path when the whole run fits before the array end. Otherwise an intermediate array is
    // split into two runs by appendAll.
    if (tail+size<=elements.length) {
      a.keys(elements,tail);
      advanceTail(size);
      return true;
    } else {
      return appendAll(a.keys());
    }
  }

  @Override
  public int size(){
    return size;
  }

  static int sizeOf(RingList m) {
    return m.size;
  }

  @Override
  public IIterator iterator(){
    return listIterator();
  }

  static int modCountOf(RingList m) {
    return m.modCount;
  }

  @Override 
  public int keys(Object[] a){
    return keys(a,0);
  }

  @Override
  public Object getLastKey() {
    if (size==0) throw new NoSuchElementException();
    return elements[toPhysical(size-1 )];                                
  }        


  @Override
  public Object get(int index){
    if (index<0 || index>=size) throw new IndexOutOfBoundsException(index+" of "+size+" ("+head+")");
    return elements[toPhysical(index)];                
  }

  @Override
  public MListIterator listIterator(){
    // An empty list returns the shared MIterator.EMPTY, not a new iterator.
    if (this.isEmpty()) return MIterator.EMPTY;
    return new RingListIterator(this,0);
  }

  public Object removeLast() {
    if (size==0) throw new NoSuchElementException();
    int index=retreatTail(1);
    Object ret=elements[index];
    elements[index]=null;
    return ret;
  }

  public RingList(int size){
    this(size,false);
  }

  @Override
  public boolean isEmpty() {
    return size==0;
  }
}
