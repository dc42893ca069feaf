/*
 * Objects that build their own XmlNode; XmlLists.toNodes calls toXml on each item of a list, in
 * order.
 */
package prirono.util.xml;

public interface XmlSerializable {
	XmlNode toXml();
}
