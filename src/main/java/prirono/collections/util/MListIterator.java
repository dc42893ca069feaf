/*
 * Merges MIterator's removal with CollectionIterator and declares nothing of its own.
 */
package prirono.collections.util;

public interface MListIterator extends MIterator, CollectionIterator {
}
