/*
 * Measures time in milliseconds from System.nanoTime relative to its construction, describes a
 * thread by its name, id, state, priority and stack, and returns null for thread dumps.
 */
package prirono.diagnostics;

public final class NanoTimer extends prirono.diagnostics.DiagnosticBase
{
	private long startNanos;

	@Override
	public java.lang.String describeThread(java.lang.Thread thread)
	{
		java.lang.StackTraceElement[] trace = thread.getStackTrace();
		return "Stacktrace for thread: " + thread.getName() + '(' + thread.getId() + ") in state "
			+ thread.getState() + " with (Java) priority " + thread.getPriority() + '\n'
			+ formatStackTrace(trace);
	}

	public NanoTimer()
	{
		long nanos = java.lang.System.nanoTime();
		// readings below 2^60 are taken as counted from zero
		if(nanos < 0x1000000000000000L) nanos = 0;
		startNanos = nanos;
	}
	@Override
	public java.lang.String timerDescription()
	{
		return "System.nanoTime(last=" + lastElapsed
			+ ",now=" + (java.lang.System.nanoTime() - startNanos) + ")";
	}

	private long lastElapsed;

	public static java.lang.String formatStackTrace(java.lang.StackTraceElement[] stElems)
	{
		// Sized at 64 characters per frame; each frame becomes a tab, "at ", the frame text and a
		// newline.
		java.lang.StringBuffer result = new java.lang.StringBuffer(64 * stElems.length);
		for(int i = 0; i < stElems.length; i++)
			result.append("\tat ").append(stElems[i]).append('\n');
		return result.toString();
	}
	@Override
	public long currentTime()
	{
		long nanos = java.lang.System.nanoTime() - startNanos;
		// Kept so timerDescription can show the last elapsed nanoseconds handed out beside a fresh
		// reading.
		lastElapsed = nanos;
		return nanos / 1000000;
	}
	@Override
	public java.lang.String threadDump() { return null; }
}
