package prirono;

import prirono.util.Buffer;

public final class Errors {

	/**
	 * Follows ErrorValue wrappers down to the value they carry; a value that carries itself ends
	 * the walk.
	 */
	public static Object unwrap(Object error) {
		while (error instanceof ErrorValue) {
			Object inner = ((ErrorValue)error).getValue();
			if (inner == error) break;
			error = inner;
		}
		return error;
	}

	/**
	 * Writes the error, then each cause of a Throwable as "caused by ...", separated by sep.
	 */
	public static void describe(Buffer out, Object task, String sep) {
		out.appendObject(task);
		if (task instanceof Throwable) {
			Throwable t = (Throwable)task;
			while (t.getCause() != null && t.getCause() != t) {
				t = t.getCause();
				out.append(sep).append("caused by ").appendObject(t);
			}
		}
	}
}
