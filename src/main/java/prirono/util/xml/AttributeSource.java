package prirono.util.xml;

import prirono.util.ConfigException;
import prirono.util.Describable;

public interface AttributeSource {
	/** The value, or def when the key is absent. */
	String get(String key, String def);
	/** The value; an absent key throws. */
	String get(String key) throws ConfigException;
	boolean has(String key);
	/** Where the key's value comes from, or null when that is not known. */
	Describable origin(String key);
}
