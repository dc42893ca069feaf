package prirono.util.xml;

import prirono.collections.util.ObjectList;

public final class XmlLists {

	/** The nodes of the XmlSerializable items, in order. */
	public static ObjectList toNodes(ObjectList items) {
		ObjectList nodes = new ObjectList();
		for (int i = 0; i < items.size(); i++) nodes.add(((XmlSerializable)items.get(i)).toXml());
		return nodes;
	}
}
