/*
 * Throws AssertionError with the given message when the condition is false.
 */
package prirono;

public final class Assertions {

	public static void check(boolean cond, String msg) {
		if (!cond) throw new AssertionError(msg);
	}
}
