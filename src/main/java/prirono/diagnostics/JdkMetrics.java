/*
 * Exposes JVM memory and garbage-collector readings as an indexed metric list, using the MXBeans
 * ThreadDiagnostics fetched at class load. Indices 0–2 are heap used, max and committed, 3–5 the
 * same for non-heap memory, and from 6 on a count and time pair follows for each collector, then
 * one summed pair when there are two or more. Name, value and flags share this index arithmetic,
 * so they must change together.
 */
package prirono.diagnostics;

public final class JdkMetrics implements prirono.MetricSource
{
	@Override
	public java.lang.String getMetricName(int index)
	{
		switch(index)
		{
			case 0: return "heap.used";
			case 1: return "heap.max";
			case 2: return "heap.committed";
			case 3: return "perm.used";
			case 4: return "perm.max";
			case 5: return "perm.committed";
			default:
				// Past the six memory entries the remainder picks count or time and the quotient
				// picks the collector; with two collectors index 10 becomes 4, meaning count of
				// slot 2, which is past the array and so names gc-total.
				index -= 6;
				java.lang.String suffix;
				switch(index % 2)
				{
					case 0: suffix = "count"; break;
					case 1: suffix = "time"; break;
					default: suffix = "" + (index + 6);
				}
				index /= 2;

				if(index < ThreadDiagnostics.gcBeans.length)
					return "gc." + ThreadDiagnostics.gcBeans[index].getName() + "." + suffix;
				return "gc-total." + suffix;
		}
	}
	@Override
	public int getMetricCount()
	{
		// A single collector gets no total pair since it would repeat its own figures; two
		// collectors give 6 + 3 × 2 = 12 entries.
		switch(ThreadDiagnostics.gcBeans.length)
		{
			case 0: return 6;
			case 1: return 8;
			default: return 6 + (ThreadDiagnostics.gcBeans.length + 1) * 2;
		}
	}
	private static long sumGcTime()
	{
		java.lang.management.GarbageCollectorMXBean[] gcBeans = ThreadDiagnostics.gcBeans;
		long result = 0;
		for(int i = 0; i < gcBeans.length; i++)
		{
			long gcTime = gcBeans[i].getCollectionTime();
			// Collectors report -1 when a reading is unavailable, so negatives are skipped rather
			// than lowering the sum.
			if(gcTime >= 0) result += gcTime;
		}
		return result;
	}
	private static long sumGcCount()
	{
		java.lang.management.GarbageCollectorMXBean[] gcBeans = ThreadDiagnostics.gcBeans;
		long result = 0;
		for(int i = 0; i < gcBeans.length; i++)
		{
			long gcCount = gcBeans[i].getCollectionCount();
			if(gcCount >= 0) result += gcCount;
		}
		return result;
	}
	@Override
	public long getMetricValue(int index)
	{
		java.lang.management.MemoryUsage usage;
		switch(index)
		{
			case 0:
			case 1:
			case 2:
			{
				usage = ThreadDiagnostics.memoryBean.getHeapMemoryUsage();
				break;
			}
			case 3:
			case 4:
			case 5:
			{
				usage = ThreadDiagnostics.memoryBean.getNonHeapMemoryUsage();
				break;
			}
			default:
			{
				index -= 6;
				int gcBeanIndex = index / 2;
				switch(index % 2)
				{
					case 0:
						return gcBeanIndex < ThreadDiagnostics.gcBeans.length
							? ThreadDiagnostics.gcBeans[gcBeanIndex].getCollectionCount()
							: sumGcCount();
					case 1:
						return gcBeanIndex < ThreadDiagnostics.gcBeans.length
							? ThreadDiagnostics.gcBeans[gcBeanIndex].getCollectionTime()
							: sumGcTime();
				}
				// A negative index leaves a remainder of -1 and ends here with Long.MIN_VALUE, the
				// marker callers treat as no value.
				return Long.MIN_VALUE;
			}
		}
		if(usage == null) return Long.MIN_VALUE;

		switch(index)
		{
			case 0:
			case 3: return usage.getUsed();
			case 1:
			case 4: return usage.getMax();
			case 2:
			case 5: return usage.getCommitted();
			default:
				throw new RuntimeException("" + index);
		}
	}
	@Override
	public long getMetricFlags(int index)
	{
		switch(index)
		{
			case 0:
			case 3:
				return 4294967392L;
			case 1:
			case 2:
			case 4:
			case 5:
				return 96L;
			default:
				switch((index - 6) % 2)
				{
					case 0: return 16L;
					case 1: return 48L;
				}
		}
		return 0;
	}
	@Override
	public java.lang.String getFamily() { return "jdk"; }
}
