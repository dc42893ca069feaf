/*
 * Defines the hooks the diagnostics facade forwards to; only report must be implemented, and the
 * defaults time with the wall clock, dump threads through ThreadDumper and return null for source,
 * metrics, views and thread descriptions.
 */
package prirono.diagnostics;

public abstract class DiagnosticProvider
{
	public abstract void report(prirono.util.Sink sink, java.lang.Throwable t);
	public java.lang.String threadDump() { return prirono.ThreadDumper.dump(); }
	public prirono.DiagnosticSource getSource() { return null; }
	public final java.lang.Runnable taskFor(java.lang.String taskName) { return prirono.util.Runnables.DEFAULT; }
	public java.lang.String describeThread(java.lang.Thread thread) { return null; }
	public prirono.MetricSource createMetrics() { return null; }
	/**
	 * Millisecond wall-clock default; timerDescription names this same source, so override both
	 * together.
	 */
	public long currentTime() { return java.lang.System.currentTimeMillis(); }
	public prirono.NodeView createView(prirono.util.xml.XmlNodeView view, int type) { return null; }
	public final prirono.Element transform(prirono.Element input) { return null; }
	public java.lang.String timerDescription() { return "System.currentTimeMillis()"; }
}
