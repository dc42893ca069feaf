package prirono.util;

/**
 * An entry of a {@link LocatorHeap}: a key, a value, and the heap and index it sits at.
 */
public interface Locator {
	void setValue(Object value);
	Object getValue();
	void setIndex(int index);
	int getIndex();
	void setHeap(Object heap);
	boolean belongsTo(Object heap);
	Object getKey();
	Object replaceKey(Object newKey);
}
