package prirono.util;

/**
 * Text or a node that is not in the expected form.
 */
public class FormatException extends Exception {

	public FormatException(String message) {
		super(message);
	}
}
