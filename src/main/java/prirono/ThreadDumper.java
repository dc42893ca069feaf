package prirono;

import java.util.Map;

public final class ThreadDumper {

	/**
	 * One block per live thread: its name, id and state, then its stack.
	 */
	public static String dump() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			sb.append("Thread: ").append(t.getName()).append('(').append(t.getId()).append(") ")
				.append(t.getState()).append('\n');
			for (StackTraceElement el : e.getValue()) sb.append("\tat ").append(el).append('\n');
			sb.append('\n');
		}
		return sb.toString();
	}
}
