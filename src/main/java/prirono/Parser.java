package prirono;

/**
 * Splits header text at its first ':' into a name and the rest, both trimmed. Without a ':' the
 * whole text is the name and the rest is empty.
 */
public final class Parser {
	private final String name;
	private final String tail;

	public Parser(String text) {
		int i = text.indexOf(':');
		name = (i < 0 ? text : text.substring(0, i)).trim();
		tail = i < 0 ? "" : text.substring(i + 1).trim();
	}

	public String name() {
		return name;
	}

	public String tail() {
		return tail;
	}
}
