/*
 * Contract for a list of strings with indexed reads, push and clear.
 */
package prirono.util;

public interface StringCollection {
	boolean isEmpty();
	int size();
	String get(int index);
	void push(String item);
	void clear();
}
