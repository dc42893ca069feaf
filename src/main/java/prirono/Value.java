package prirono;

import java.nio.charset.StandardCharsets;

import prirono.util.ConfigException;

/**
 * A header name of 1 to 18 characters out of letters, digits, '.', '-' and '_'. One of at most 4
 * characters is compact.
 */
public final class Value {
	private final String text;

	public Value(String text) throws ConfigException {
		if (text == null || text.isEmpty() || text.length() > 18)
			throw new ConfigException("Bad value '" + text + "': needs 1 to 18 characters");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!(c < 128 && (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')))
				throw new ConfigException("Bad value '" + text + "': character '" + c + "' at " + i);
		}
		this.text = text;
	}

	public boolean isCompact() {
		return text.length() <= 4;
	}

	byte[] bytes() {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public String toString() {
		return text;
	}
}
