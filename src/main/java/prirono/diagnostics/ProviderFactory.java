package prirono.diagnostics;

/**
 * Picks ThreadDiagnostics where java.lang.management exists (a JVM), else NanoTimer (Android).
 */
public final class ProviderFactory
{
	public static DiagnosticProvider create()
	{
		try
		{
			Class.forName("java.lang.management.ManagementFactory");
			return new ThreadDiagnostics();
		}
		catch(ClassNotFoundException | LinkageError e)
		{
			return new NanoTimer();
		}
	}
}
