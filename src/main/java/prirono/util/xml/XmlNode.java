package prirono.util.xml;

import prirono.collections.util.ObjectList;

/**
 * A node under construction. The setters return the node for chaining.
 */
public final class XmlNode extends XmlNodeView {

	public XmlNode(String name) {
		super(name);
	}

	/** Sets or replaces the attribute. */
	public XmlNode setAttribute(String key, String value) {
		attributes.remove(key);
		attributes.put(key, value);
		return this;
	}

	/** Adds the child itself, not a copy. */
	public XmlNode addChild(XmlNodeView child) {
		children.add(child);
		return this;
	}

	/** Adds every node of the list. */
	public XmlNode addChild(ObjectList nodes) {
		for (int i = 0; i < nodes.size(); i++) children.add(nodes.get(i));
		return this;
	}

	/** The first child with the given name, or def. */
	public XmlNode findChild(String childName, XmlNode def) {
		for (int i = 0; i < children.size(); i++) {
			XmlNodeView c = (XmlNodeView)children.get(i);
			if (c.name.equals(childName)) return (XmlNode)c;
		}
		return def;
	}

	/** A new node with the view's name and attributes, and copies of its children when deep. */
	public static XmlNode copyOf(XmlNodeView view, boolean deep) {
		XmlNode n = new XmlNode(view.name);
		n.attributes.putAll(view.attributes);
		if (deep) {
			for (int i = 0; i < view.children.size(); i++)
				n.children.add(copyOf((XmlNodeView)view.children.get(i), true));
		}
		return n;
	}
}
