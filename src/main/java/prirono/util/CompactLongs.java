package prirono.util;

/**
 * Longs written in base 36 (digits, then letters a to z in either case), with an optional sign.
 */
public final class CompactLongs {

	public static long parse(String text) throws ConfigException {
		try {
			return Long.parseLong(text, 36);
		} catch (NumberFormatException e) {
			throw new ConfigException("not a base-36 number");
		}
	}
}
