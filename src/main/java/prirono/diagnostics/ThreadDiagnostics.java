/*
 * Supplies JDK management data: a static initializer probes the memory MXBean once and, only when
 * it works, loads the garbage-collector beans that JdkMetrics reads. Instances time in
 * milliseconds from System.nanoTime relative to construction, dump every live thread with full
 * stacks through the thread MXBean, and describe single threads. createMetrics returns null when
 * the memory bean is unusable, so summaries fall back to printing the provider itself.
 */
package prirono.diagnostics;

public class ThreadDiagnostics extends prirono.diagnostics.DiagnosticBase
{
	static final java.lang.management.MemoryMXBean memoryBean;
	static java.lang.management.GarbageCollectorMXBean[] gcBeans;
	static
	{
		java.lang.management.MemoryMXBean bean = java.lang.management.ManagementFactory
			.getMemoryMXBean();
		// This local list shadows the static field, which is why the field is written through the
		// class name below.
		java.util.List<java.lang.management.GarbageCollectorMXBean> gcBeans = null;
		if(bean == null)
			prirono.Logger.log("Could not load memorymxbean", 5, "JDK15");
		else
		{
			// probe whether the bean is usable at all
			try { bean.getNonHeapMemoryUsage(); }
			catch(java.lang.UnsupportedOperationException e)
			{
				prirono.Logger.log("memorymxbean threw UnsupportedOperationException. It is disabled.",
					5, "JDK15");
				// Discarding the bean that threw also leaves the collector array empty, since
				// collectors are only fetched with a usable memory bean.
				bean = null;
			}
		}
		memoryBean = bean;
		if(memoryBean != null) gcBeans = java.lang.management.ManagementFactory
			.getGarbageCollectorMXBeans();
		// gcBeans is never left null: with no memory bean it becomes an empty array, so JdkMetrics
		// sees zero collectors.
		if(gcBeans == null) ThreadDiagnostics.gcBeans =
			new java.lang.management.GarbageCollectorMXBean[0];
		else
		{
			ThreadDiagnostics.gcBeans = new java.lang.management.GarbageCollectorMXBean[gcBeans.size()];
			gcBeans.toArray(ThreadDiagnostics.gcBeans);
		}
	}
	private static java.lang.String formatThreadInfos(java.lang.management.ThreadInfo[] threadInfos)
	{
		java.lang.StringBuffer threadDump = new java.lang.StringBuffer();
		// getThreadInfo gives null for threads that ended after their ids were read, so those
		// slots are skipped.
		for(int i = 0; i < threadInfos.length; i++) if(threadInfos[i] != null)
			threadDump.append(formatThreadInfo(threadInfos[i]));
		return threadDump.toString();
	}

	public static java.lang.String formatThreadInfo(java.lang.management.ThreadInfo threadInfo)
	{
		return "Thread: " + threadInfo.getThreadName() + '(' + threadInfo.getThreadId() + ")\n"
			+ " Waiting for: " + threadInfo.getLockName()
			+ " owned by " + threadInfo.getLockOwnerName() + '(' + threadInfo.getLockOwnerId() + ")\n"
			+ " State: " + threadInfo.getThreadState() + '\n'
			+ " Stacktrace:\n" + formatStackTrace(threadInfo.getStackTrace()) + '\n';
	}
	private long startNanos;

	public ThreadDiagnostics()
	{
		long nanos = java.lang.System.nanoTime();
		// readings below 2^60 are taken as counted from zero
		if(nanos < 0x1000000000000000L) nanos = 0;
		startNanos = nanos;
	}

	public static java.lang.String formatStackTrace(java.lang.StackTraceElement[] stElems)
	{
		java.lang.StringBuffer result = new java.lang.StringBuffer(64 * stElems.length);
		for(int i = 0; i < stElems.length; i++) result.append("\tat ")
			.append(stElems[i]).append('\n');
		return result.toString();
	}
	@Override
	public final java.lang.String threadDump()
	{
		java.lang.management.ThreadMXBean mxbean
			= java.lang.management.ManagementFactory.getThreadMXBean();
		// Integer.MAX_VALUE as depth asks for each thread's full stack.
		return formatThreadInfos(mxbean.getThreadInfo(mxbean.getAllThreadIds(), Integer.MAX_VALUE));
	}
	@Override
	public final prirono.MetricSource createMetrics()
	{
		if(memoryBean == null) return null;
		return new prirono.diagnostics.JdkMetrics();
	}

	private long lastElapsed;

	@Override
	public final long currentTime()
	{
		long nanos = java.lang.System.nanoTime() - startNanos;
		// With the start taken as zero, elapsed is the raw reading, e.g. 7,000,000,000 ns gives
		// 7000 ms.
		lastElapsed = nanos;
		return nanos / 1000000;
	}
	@Override
	public final java.lang.String describeThread(java.lang.Thread thread)
	{
		java.lang.StackTraceElement[] trace = thread.getStackTrace();
		return "Stacktrace for thread: " + thread.getName() + '(' + thread.getId() + ") in state "
			+ thread.getState() + " with (Java) priority " + thread.getPriority() + '\n'
			+ formatStackTrace(trace);
	}
	@Override
	public final java.lang.String timerDescription()
	{
		return "System.nanoTime(last=" + lastElapsed
			+ ",now=" + (java.lang.System.nanoTime() - startNanos) + ")";
	}
}
