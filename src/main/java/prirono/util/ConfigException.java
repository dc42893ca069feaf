package prirono.util;

/**
 * A bad configuration value. Once an origin is set, the message starts with its description.
 */
public class ConfigException extends FormatException {
	private Describable origin;

	public ConfigException(String message) {
		super(message);
	}

	/** Sets the origin unless it is null; returns this exception. */
	public ConfigException withOrigin(Describable origin) {
		if (origin != null) this.origin = origin;
		return this;
	}

	/** Same as withOrigin with the origin's normalized form. */
	public ConfigException withOriginOf(Describable origin) {
		return withOrigin(origin == null ? null : origin.normalized());
	}

	@Override
	public String getMessage() {
		return origin == null ? super.getMessage() : origin.describe() + ": " + super.getMessage();
	}
}
