package prirono.collections.util;

/**
 * Below 0 when the first key sorts first, 0 when they tie, above 0 otherwise.
 */
public interface KeyComparator {
	int compare(Object a, Object b);
}
