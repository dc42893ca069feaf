/*
 * Holds a shared no-op Runnable to use as a default action.
 */
package prirono.util;

public final class Runnables {
	/** Does nothing. */
	public static final Runnable DEFAULT = () -> {};
}
