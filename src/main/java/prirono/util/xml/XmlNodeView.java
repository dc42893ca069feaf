/*
 * The read side of an XML element tree. The name, attributes and children fields are
 * package-private so XmlNode can fill them, while the methods here read them for lookups, child
 * searches, deep copies and serialization. getAttribute forwards to the AttributeSource methods,
 * so a missing required attribute raises ConfigException. toString writes children by appending
 * each child object, which serializes nested elements through their own toString.
 */
package prirono.util.xml;

import prirono.collections.util.ArrayMap;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.ObjectList;
import prirono.util.ConfigException;
import prirono.util.Describable;
import prirono.util.FormatException;

/**
 * An element: a name, attributes in the order they were set, and child elements.
 */
public abstract class XmlNodeView implements AttributeSource {
	final String name;
	/**
	 * Values are stored as Object; both get methods cast them back to String.
	 */
	final ArrayMap attributes = new ArrayMap();
	/**
	 * Entries are XmlNodeView elements; getChildren and getChild cast each one to that type.
	 */
	final ObjectList children = new ObjectList();

	XmlNodeView(String name) {
		this.name = name;
	}

	public void expectName(String expected) throws FormatException {
		if (!name.equals(expected))
			throw new FormatException("Expected element <" + expected + "> but found <" + name + ">");
	}

	public String getAttribute(String key, String def) {
		return get(key, def);
	}

	public String getAttribute(String key) throws ConfigException {
		return get(key);
	}

	/** The children with the given name, in order. */
	public ObjectList getChildren(String childName) {
		ObjectList found = new ObjectList();
		for (int i = 0; i < children.size(); i++) {
			XmlNodeView c = (XmlNodeView)children.get(i);
			if (c.name.equals(childName)) found.add(c);
		}
		return found;
	}

	/** The first child with the given name, or def. */
	public XmlNodeView getChild(String childName, XmlNodeView def) {
		for (int i = 0; i < children.size(); i++) {
			XmlNodeView c = (XmlNodeView)children.get(i);
			if (c.name.equals(childName)) return c;
		}
		return def;
	}

	/** A deep copy. */
	public XmlNodeView copy() {
		return XmlNode.copyOf(this, true);
	}

	@Override
	public String get(String key, String def) {
		// def applies only to an absent key; a present key always returns its stored value.
		return attributes.containsKey(key) ? (String)attributes.get(key) : def;
	}

	@Override
	public String get(String key) throws ConfigException {
		// The message names both the key and the element, e.g. Missing attribute 'id' in <item>.
		if (!attributes.containsKey(key))
			throw new ConfigException("Missing attribute '" + key + "' in <" + name + ">");
		return (String)attributes.get(key);
	}

	@Override
	public boolean has(String key) {
		return attributes.containsKey(key);
	}

	/** Nodes are built in memory, so no origin is known. */
	@Override
	public Describable origin(String key) {
		return null;
	}

	/** The element as XML text. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		// Each entry needs nextKey before getValue, because getValue reads the entry that nextKey
		// moved to.
		for (IMapIterator it = attributes.immutableMapIterator(); it.hasNext(); ) {
			sb.append(' ').append(it.nextKey()).append("=\"");
			escape(sb, (String)it.getValue());
			sb.append('"');
		}
		// With no children the tag closes itself, e.g. <a x="1"/>.
		if (children.isEmpty()) return sb.append("/>").toString();
		sb.append('>');
		for (int i = 0; i < children.size(); i++) sb.append(children.get(i));
		return sb.append("</").append(name).append('>').toString();
	}

	/**
	 * Only &, < and " are escaped, which is enough inside double-quoted attribute values; > and '
	 * pass through unchanged.
	 */
	private static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
	}
}
