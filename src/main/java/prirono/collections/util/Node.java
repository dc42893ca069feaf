package prirono.collections.util;

/**
 * A link of a NodeList.
 */
final class Node {
	Object value;
	Node next;
	Node prev;

	Node(Object value) {
		this.value = value;
	}
}
