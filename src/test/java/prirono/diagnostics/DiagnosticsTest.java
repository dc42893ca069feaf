/*
 * Tests the Diagnostics helpers on a plain JVM. They cover the one-line memory and
 * garbage-collector summary, thread dumps and single-thread stack traces, exception reports
 * written into a Buffer, and the millisecond clock.
 */
package prirono.diagnostics;

import org.junit.Test;

import prirono.util.Buffer;

import static org.junit.Assert.*;

/** On a JVM the diagnostics summarize memory and collectors and dump threads. */
public class DiagnosticsTest {

    @Test
    public void summaryListsAvailableMetricsWithTheirUnits() {
        String summary = Diagnostics.buildSummary();
        // The summary starts "[jdk: " with heap.used and a byte figure, which may be scaled with
        // one decimal and a unit prefix.
        assertTrue(summary, summary.matches("\\[jdk: heap\\.used=\\d+(\\.\\d [KMGTPE])? ?B, heap\\.max=.*\\]"));
        assertTrue(summary, summary.matches(".*, gc\\.[^=]+\\.count=\\d+, gc\\.[^=]+\\.time=\\d[^,]*[a-z](, .*|\\])"));
        // Unavailable metrics must not appear as empty entries or as the Long.MIN_VALUE sentinel.
        assertFalse(summary, summary.contains(": ,") || summary.contains("=-9223372036854775808"));
        // One '=' per metric the JDK source offers, so every available metric is printed exactly
        // once.
        assertEquals(new JdkMetrics().getMetricCount(), summary.chars().filter(c -> c == '=').count());
    }

    @Test
    public void threadsAndThrowablesAreDescribed() throws Exception {
        Thread other = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException ignored) {
            }
        }, "diag-sleeper");
        other.start();
        try {
            // Waiting for TIMED_WAITING ensures the dump catches the thread inside sleep.
            while (other.getState() != Thread.State.TIMED_WAITING)
                Thread.sleep(1);
            String dump = Diagnostics.threadDump();
            // A sleeping thread waits on no lock, so the lock and owner print as null and the
            // owner id as -1.
            assertTrue(dump, dump.contains("Thread: diag-sleeper(" + other.getId() + ")\n Waiting for: null owned by null(-1)\n"
                    + " State: TIMED_WAITING\n Stacktrace:\n\tat "));
            assertTrue(dump.contains("threadsAndThrowablesAreDescribed"));
            String described = Diagnostics.describeThread(Thread.currentThread());
            assertTrue(described, described.startsWith("Stacktrace for thread: " + Thread.currentThread().getName() + "("));
            assertTrue(described.contains("\tat prirono.diagnostics.DiagnosticsTest.threadsAndThrowablesAreDescribed"));
        } finally {
            // Interrupting in finally stops the 60-second sleeper even if an assertion fails.
            other.interrupt();
        }
        Buffer report = new Buffer();
        Diagnostics.report(report, new IllegalStateException("broken", new RuntimeException("root")));
        assertTrue(report.toString().startsWith("java.lang.IllegalStateException: broken"));
        assertTrue(report.toString().contains("Caused by: java.lang.RuntimeException: root"));
        long before = Diagnostics.currentTime();
        Thread.sleep(20);
        // 19 rather than 20 leaves room for rounding in the millisecond clock.
        assertTrue(Diagnostics.currentTime() - before >= 19);
        assertTrue(Diagnostics.timerDescription().startsWith("System.nanoTime(last="));
    }
}
