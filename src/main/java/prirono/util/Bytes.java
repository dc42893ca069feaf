/*
 * Shared zero-length Object and String arrays that can be reused instead of allocating new ones.
 */
package prirono.util;

public final class Bytes {
	public static final Object[] EMPTY_OBJECTS = new Object[0];
	public static final String[] EMPTY_STRINGS = new String[0];
}
