/*
 * An indexed collection that adds positional reads and the last key.
 */
package prirono.collections.util;

public interface IList extends Collection {
	Object get(int index);
	Object getLastKey();
}
