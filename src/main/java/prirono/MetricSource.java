package prirono;

/**
 * A family of metrics. A value of Long.MIN_VALUE is unavailable.
 */
public interface MetricSource {
	String getFamily();
	int getMetricCount();
	String getMetricName(int index);
	long getMetricValue(int index);
	long getMetricFlags(int index);
}
