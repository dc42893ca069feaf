/*
 * Interface exposing an error object and a Task, with no behavior of its own.
 */
package prirono;

public interface Connection {
	Object getError();
	Task getTask();
}
