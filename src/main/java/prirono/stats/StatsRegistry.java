package prirono.stats;

import prirono.MetricSource;

/**
 * The process's registry of statistics. Nothing registers a source, so getMetrics gives null.
 */
public final class StatsRegistry {
	private static final StatsRegistry CURRENT = new StatsRegistry();

	public static StatsRegistry current() {
		return CURRENT;
	}

	public MetricSource getMetrics() {
		return null;
	}
}
