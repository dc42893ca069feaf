/*
 * Error wrapper with an integer type id; Errors.unwrap follows its getValue chain.
 */
package prirono;

public interface ErrorValue {
	int getTypeId();
	Object getValue();
}
