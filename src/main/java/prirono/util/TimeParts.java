package prirono.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A span of milliseconds split into days, hours, minutes, seconds and milliseconds.
 */
public final class TimeParts {
	private final long total;
	public final long days;
	public final int hours;
	public final int minutes;
	public final int seconds;
	public final int millis;

	public TimeParts(long millis) {
		total = millis;
		this.millis = (int)(millis % 1000);
		seconds = (int)(millis / 1000 % 60);
		minutes = (int)(millis / 60000 % 60);
		hours = (int)(millis / 3600000 % 24);
		days = millis / 86400000;
	}

	/**
	 * Letters D, H, m, s and S write days, hours, minutes, seconds and milliseconds, padded with
	 * zeros to the length of the run; text in single quotes is written as is. A pattern with 'y'
	 * is a date pattern: the span is taken as a UTC time since 1970.
	 */
	public Sink format(Sink out, String pattern) {
		if (pattern.indexOf('y') >= 0) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return out.appendString(f.format(new Date(total)));
		}
		for (int i = 0; i < pattern.length(); ) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				int end = pattern.indexOf('\'', i + 1);
				if (end < 0) end = pattern.length();
				out.appendString(end == i + 1 ? "'" : pattern.substring(i + 1, end));
				i = end + 1;
				continue;
			}
			int run = 1;
			while (i + run < pattern.length() && pattern.charAt(i + run) == c) run++;
			long v;
			switch (c) {
				case 'D': v = days; break;
				case 'H': v = hours; break;
				case 'm': v = minutes; break;
				case 's': v = seconds; break;
				case 'S': v = millis; break;
				default:
					out.appendString(pattern.substring(i, i + run));
					i += run;
					continue;
			}
			String digits = Long.toString(v);
			for (int k = digits.length(); k < run; k++) out.appendChar('0');
			out.appendString(digits);
			i += run;
		}
		return out;
	}
}
