package prirono;

import prirono.util.DurationFormat;

/**
 * Bits 4 to 6 of the flags give the unit: 1 a count, 3 a time in milliseconds, 6 a size in bytes.
 * Other units are written as plain numbers.
 */
public final class MetricFormat {

	public static String format(long value, int flags) {
		switch ((flags >>> 4) & 7) {
			case 3: return DurationFormat.toText(value);
			case 6: return formatSize(value);
			default: return Long.toString(value);
		}
	}

	/**
	 * Below 1024 in bytes, else with one decimal in the largest unit that keeps the number at
	 * least 1, e.g. 1536 gives "1.5 KB". A negative size is written as a plain number.
	 */
	private static String formatSize(long bytes) {
		if (bytes < 1024) return bytes < 0 ? Long.toString(bytes) : bytes + " B";
		String units = "KMGTPE";
		int u = 0;
		double v = bytes / 1024.0;
		while (v >= 1024 && u < units.length() - 1) {
			v /= 1024;
			u++;
		}
		long tenths = Math.round(v * 10);
		return (tenths / 10) + "." + (tenths % 10) + " " + units.charAt(u) + "B";
	}
}
