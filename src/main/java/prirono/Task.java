/*
 * A task reports the task at the top of its hierarchy.
 */
package prirono;

public interface Task {
	Task getTopLevelTask();
}
