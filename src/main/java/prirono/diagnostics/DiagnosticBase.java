package prirono.diagnostics;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A provider that reports a throwable by writing its stack trace to the sink.
 */
public abstract class DiagnosticBase extends DiagnosticProvider
{
	@Override
	public void report(prirono.util.Sink sink, java.lang.Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		sink.appendString(sw.toString());
	}
}
