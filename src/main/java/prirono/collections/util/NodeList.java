package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.util.Buffer;

/**
 * Basic cyclic double-linked list implementation.
 * <br>
 * Removed nodes are kept in a small pool and reused
 * when new elements are added.
 */
public final class NodeList implements MList {
    /**
     * The list is circular: first.prev is the last node, and no link is null while size > 0.
     */
    private final int poolRatio;
    private final int minPoolSize;

    /** The head of the list */
    private Node first=null;

    /** The number of elements in the list */
    private int size=0;

    /** The number of modifications made to the list */
    private int modCount=0;

    /**
     * Pool of recycled node objects.
     * Nodes are added here when they are deleted, and taken
     * from here when they are to be created.
     * */
    private Node pool=null;

    /**
     * The number of nodes in the pool
     */
    private int poolSize=0;

    public NodeList() {
        // The pool keeps up to 8 nodes, or more while it is smaller than size/128. Example: size
        // 2048 lets it reach 16.
        poolRatio=128;
        minPoolSize=8;
    }
    @Override 
    public String toString() {
        if (size==0) return "{}";
        Buffer b=new Buffer();        
        Node node=first;
        b.appendChar('{');
        // Writes size-1 values with a trailing comma each, then the last value without one.
        for (int i=0;i<size-1;i++) {               
            b.append(node.value);
            b.appendChar(',');
            node=node.next;
        }
        b.append(node.value);
        b.appendChar('}');
        return b.toString();
    }

    /**
     * Returns the first node holding the given element, or null if there is none.
     */
    private final Node findNode(Object key) {
        // Stops by counting to size, because the circular links never end in null.
        int i=0;
        Node n=first;
        if (key==null) {
            while (i<size) {
                if (n.value==null) return n;
                i++;
                n=n.next;
            }
        } else {
            while (i<size) {
                if (key==n.value || key.equals(n.value)) return n;
                i++;
                n=n.next;
            }
        }
        return null;
    }

    /**
     * Returns an iterator to iterate through this list.
     * 
     * @return an iterator over the elements of this list in order. If the
     *         list is empty then an empty iterator is returned.
     */
    @Override
    public MListIterator listIterator() {
        if (this.isEmpty()) return MIterator.EMPTY;
        return new NodeListIterator(this,0);
    }

    static int sizeOf(NodeList m) {
        return m.size;
    }
    static int modCountOf(NodeList m) {
        return m.modCount;
    }

    /**
     * Returns the node at the indicated position (assumed to be 0...size-1)
     */
    private Node getNode(int index) {
        if (index<0 || index>=size) throw new IndexOutOfBoundsException("Linkedlist does not have an entry "+index+". Size is "+size);
        Node n=first;
        // Indexes past half walk backward from first. Example: size 10, index 8 takes 2 prev steps
        // (slot 9, then 8).
        final int h=size>>>1;
        // We search from the start.
        if (index<=h) {
            for (int i=0;i<index;i++) n=n.next;
        } else {
            // We search from the end.
            for (int i=0, endindex=size-index;i<endindex;i++) {
                n=n.prev;
            }
        }
        return n;
    }

    @Override 
    public int keys(Object[] a){
        return this.keys(a,0);
    }


    static Node nodeAt(NodeList l, int index) {
        return l.getNode(index);
    }
      /**
     * Destructively removes the node from the list, and recycles it.
     */
    static void removeNodeFrom(NodeList l,Node node) {
        l.removeNode(node);
    }

    private final void removeNode(Node e) {
        this.modCount++;
        --size;
        // The list becomes empty.
        if (size==0) first=null;
        else {
            e.next.prev=e.prev;
            e.prev.next=e.next;
            // Update the first if the head was removed.
            if (this.first==e) this.first=this.first.next;
        }
        // A pooled node has its links and value cleared, so e must not be used after this.
        recycle(e);
    }
    
    /**
     * Adds all elements from the given list to the end of this list.
     * Returns true if the given list was not empty.
     */
    public boolean addAll(final NodeList list) {                
        Node node=list.first;
        // Copy all elements in list after the index. The count is taken first, since adding a
        // list to itself makes it grow.
        for (int i=0, end=list.size;i<end;i++) {
          this.add(node.value);
          node=node.next;
        }
        return list.size!=0;
    }

    @Override
    public int keys(Object[] a, int offset){                
        Node node=first;
        // Copy all elements in list after the index.
        for (int i=0, end=this.size;i<end;i++) {
            a[offset++]=node.value;
            node=node.next;
        }
        return size;
    }
  /**
   * Recycles a node.
   *
   * Only pools a node if either it has not already reached the
   * minimum size or if its size ratio according to the earlier
   * defined poolRatio is smaller than the current pool size.
   */
  private final void recycle(final Node node) {
      // Nodes that are not pooled are left for the garbage collector.
      if (poolSize<minPoolSize || poolSize<(size/poolRatio)) {
          this.poolSize++;
          node.next=pool;
          node.prev=null;
          // The value is dropped so that pooled nodes hold no element references.
          node.value=null;
          pool=node;
      }
  }

  @Override
  public void append(Object object) {
      add(object);
  }

  @Override
  public int size() {
      return size;
  }

  @Override
  public boolean isEmpty() {
      return this.size==0;
  }

  /**
   * Removes and returns the element at a given
   * position (assumed to be 0...size-1)
   * */
  public Object removeAt(int index){
  	  Node node=this.getNode(index);
  	  Object ret=node.value;
  	  removeNode(node);
  	  return ret;

  }

  @Override 
  public Object get(int index){
      return getNode(index).value;
  }

  @Override 
  public boolean containsKey(Object key)
  {
      return findNode(key)!=null;
  } 


  /**
   * Creates, or takes from the pool of recycled nodes, a node object.
   *
   * It takes a node from the the pool, of recycled nodes, if 
   * there exists one, and stores the element in it.
   */
  private final Node newNode(Object element) {
          // One more element in the list.
          modCount++;
          // The element is counted here, before it is linked, so every caller must link the
          // returned node.
          size++;

          if (poolSize==0) {
                  return new Node(element);
          }
          else {
                  Node node=pool;
                  pool=pool.next;
                  --poolSize;

                  node.value=element;
                  return node;
          }
  }

  public Object removeFirst() {
      if (size==0) throw new NoSuchElementException();
      return removeAt(0);
  }

  @Override 
  public Object getFirstKey() {
      if (size==0) throw new NoSuchElementException();
      return first.value;
  }

  @Override 
  public Object getLastKey() {
      if (size==0) throw new NoSuchElementException();
      // first.prev is the last node.
      return first.prev.value;
  }

  @Override 
  public Object[] keys(){ 
      Object[] ret=new Object[size];
      this.keys(ret,0);
      return ret;
  }

  @Override
  public IIterator iterator(){
      return listIterator();
  }

  public boolean remove(Object object) {
      Node removeNode=findNode(object);
      if (removeNode==null) 
          return false;
      else {
          removeNode(removeNode);
          return true;
      }
  }

  @Override
  public boolean add(Object object) {
      return linkLast(newNode(object));
  }

  /**
   * Used to create first node.
   * 
   * creates the first node, from which the rest
   * of the cyclic list will be constructed. 
   * It also makes certain that the first node is always
   * consistently defined.
   */
  private boolean initWith(Node node){
      // A single node links to itself, which keeps prev and next non-null.
      this.first=node;
      node.next=node;
      node.prev=node;
      return true;
  }

  public void addFirst(Object object) {
      final Node node=newNode(object);
      // Is it the first we add to the array?
      if (first==null){
          this.initWith(node);
      }
      else {
          // Now we connect the node into the linked list.
          node.next=first;
          node.prev=first.prev;
          first.prev.next=node;
          first.prev=node;
          first=node;
      }
  }

  /**
   * Appends the specified elements to the end of this list.
   */
  @Override
  public boolean addAll(Collection a) {
      // Always returns true, even for an empty collection.
      IIterator i=a.iterator();
      while (i.hasNext()) add(i.nextKey());
      return true;
  }



/**
 * Link the new node at the tail of the array. Create it if its the first node.
 */
private boolean linkLast (Node node) {
    if (this.first==null) {
        return initWith(node);
    } else {
        // Placing the node between the last node and first makes it the new last.
        node.next=first;
        node.prev=first.prev;
        this.first.prev=node;
        node.prev.next=node;
    }
    return true;
}    
}
