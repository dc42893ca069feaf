/*
 * A request exposes a single accessor, getError, typed as Object.
 */
package prirono;

public interface Request {
	Object getError();
}
