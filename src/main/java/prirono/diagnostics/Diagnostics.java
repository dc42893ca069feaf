/*
 * Static facade over a single provider chosen once by ProviderFactory when the class loads; every
 * call except identity and buildSummary forwards unchanged to it. buildSummary joins the first
 * metric of the current StatsRegistry source with the reportable provider metrics into one
 * bracketed line.
 */
package prirono.diagnostics;

public final class Diagnostics
{
	private static final prirono.diagnostics.DiagnosticProvider provider
		= prirono.diagnostics.ProviderFactory.create();
	public static java.lang.String buildSummary()
	{
		prirono.util.Buffer sb = new prirono.util.Buffer();
		sb.appendChar('[');
		prirono.MetricSource src = prirono.stats.StatsRegistry.current().getMetrics();
		// Only index 0 of the registry source is shown, followed by a separator before the
		// provider part.
		if(src != null && src.getMetricCount() > 0)
		{
			sb.append(src.getFamily()).putChar('.');
			sb.append(src.getMetricName(0)).putChar('=');
			sb.append(prirono.MetricFormat.format(src.getMetricValue(0), (int)src.getMetricFlags(0)));
			sb.append(" | ");
		}
		prirono.MetricSource metrics = provider.createMetrics();
		// When createMetrics gives null, the provider object itself is appended instead of any
		// metrics.
		if(metrics != null)
		{
			sb.append(metrics.getFamily());
			java.lang.String prefix = ": ";
			int count = metrics.getMetricCount();
			for(int i = 0; i < count; i++)
			{
				java.lang.String name = metrics.getMetricName(i);
				if(name != null)
				{
					long flags = metrics.getMetricFlags(i);
					// Entries with the 0x40000 flag bit set are left out, as are null names and
					// values of Long.MIN_VALUE, which JdkMetrics returns for readings it cannot
					// take.
					if(0 == (flags & 0x40000L))
					{
						long value = metrics.getMetricValue(i);
						if(value != Long.MIN_VALUE)
						{
							sb.append(prefix).append(name).putChar('=');
							sb.append(prirono.MetricFormat.format(value, (int)flags));
							// After the first printed entry the separator switches from ": " to ",
							// ", giving a shape like [jdk: heap.used=X, heap.max=Y].
							prefix = ", ";
						}
					}
				}
			}
		}
		else sb.appendObject(provider);
		sb.append("]");
		return sb.toString();
	}

	public static void report(prirono.util.Sink text, java.lang.Throwable t)
		{ provider.report(text, t); }
	public static prirono.NodeView createView(prirono.util.xml.XmlNodeView node, int type)
		{ return provider.createView(node, type); }
	public static long currentTime() { return provider.currentTime(); }
	public static java.lang.String describeThread(java.lang.Thread thread)
		{ return provider.describeThread(thread); }
	public static java.lang.Runnable taskFor(java.lang.String taskName)
		{ return provider.taskFor(taskName); }
	public static java.lang.String timerDescription() { return provider.timerDescription(); }
	public static java.lang.String identity(java.lang.String text) { return text; }
	public static java.lang.String threadDump() { return provider.threadDump(); }
	public static prirono.DiagnosticSource getSource() { return provider.getSource(); }
	public static prirono.Element transform(prirono.Element input)
		{ return provider.transform(input); }
}
