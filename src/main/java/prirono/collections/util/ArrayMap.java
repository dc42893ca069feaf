package prirono.collections.util;

import prirono.Sized;
import prirono.util.Appender;
import prirono.util.ArrayBacked;
import prirono.util.Buffer;
import prirono.util.Sink;

/**
 * Keys and values sit in parallel RingLists. Index i of one pairs with index i of the other, so
 * every change must touch both.
 */
public final class ArrayMap implements MMapCollection ,ArrayBacked, Appender, Sized{

    public void copyFrom(IMapIterator i)
    {
        // nextKey is called before getValue so that the value belongs to the key just read. put
        // replaces a key this map already holds.
        while (i.hasNext()) {
            put(i.nextKey(), i.getValue());
        }
    }

    
    @Override
    public IMapIterator immutableMapIterator(){
        return mapIterator();
    }

    
    @Override
    public boolean isEmpty(){
        return keys.isEmpty();
    }

    private final RingList keys;
    private final RingList values;
    
    public ArrayMap(){
        this(4);
    }

    public ArrayMap(int size){
        keys=new RingList(size);
        values=new RingList(size);
    }


    
    @Override
    public Object remove(Object key){
        // Only the earliest entry with this key is removed. A null result cannot tell a missing
        // key from a null value.
        int i=keys.indexOf(key);
        if (i<0) return null;
        keys.removeAt(i);
        return values.removeAt(i);
    }

    
    @Override
    public Object getFirstKey(){
        return keys.getFirstKey();
    }

    
    @Override
    public Object get(Object key){
        int i=keys.indexOf(key);
        if (i<0) return null;
        return values.get(i);
    }

    
    @Override
    public int size(){
        return keys.size();
    }

    
    @Override
    public boolean containsKey(Object key){
        return keys.containsKey(key);
    }

    
    @Override
    public Object put(Object key, Object value) 
    {
        // A key already present loses its old entry first, so it is set anew at the end, as
        // XmlNode.setAttribute does. Always returns null.
        remove(key);
        keys.add(key);
        values.add(value);
        return null;
    }

    @Override
      /**
       * Writes the map to a Sink. It starts with '{',
       * ends with '}' and separates the key=value
       * items with ','.
       * 
       * @return the Sink.
       */
      public Sink writeTo(Sink s){
          s.append('{'); 
          for (int i=0;i<this.keys.size();i++){
              if (i!=0) s.append(',');
              s.append(keys.get(i)).append('=').append(values.get(i));
          }
          s.append('}');            
          return s;
      }

    @Override
    public String toString(){   
        // The buffer starts at 32 characters per entry.
        return writeTo(new Buffer(keys.size()*32)).toString();
    }


    @Override 
    public void putAll(MapCollection map){
        if (map==null || map.isEmpty()) return;
        copyFrom(map.immutableMapIterator());
    }

    
    @Override
    public int keys(  Object[] out,int off){
        return keys.keys(out,off);
    }

    
    @Override 
    public int keys(Object[] a){
        return keys.keys(a);
    }

    static RingList keysOf(ArrayMap m) {
        return m.keys;
    }
    static RingList valuesOf(ArrayMap m) {
        return m.values;
    }
    
    @Override
    public Object[] keys(){
        return keys.keys();
    }


    
    @Override
    public IMapIterator immutableIterator() {        
        return iterator();
    }
    
    /**
     * Returns an start iterator to iterate through this collection.
     * 
     * @return an iterator over the entries of this map in insertion order.
     */
    @Override
    public MMapIterator iterator() {        
        // Make a new ArrayMapIterator from this ArrayMap.        
        return new ArrayMapIterator(this);
    }
    
    
    @Override
    public MMapIterator mapIterator(){
      return new ArrayMapIterator(this);
    }

}
