/*
 * Parses decimal text strictly: longOf checks the form with a regex before Long.parseLong, and
 * intOf narrows its result.
 */
package prirono.util;

/**
 * Decimal numbers with an optional sign.
 */
public final class Numbers {

	public static int intOf(String text) throws ConfigException {
		long v = longOf(text);
		// The cast round trip catches overflow: 3000000000 casts to a different int, so it throws.
		if (v != (int)v) throw new ConfigException("out of int range");
		return (int)v;
	}

	public static long longOf(String text) throws ConfigException {
		if (text == null || !text.matches("[+-]?[0-9]+"))
			throw new ConfigException("not a decimal number");
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new ConfigException("out of long range");
		}
	}
}
