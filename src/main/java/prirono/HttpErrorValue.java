/*
 * Interface that reports an HTTP status code as an int value.
 */
package prirono;

public interface HttpErrorValue {
	int getHttpStatus();
}
