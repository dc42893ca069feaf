package prirono.util;

import prirono.collections.util.ObjectList;

/**
 * Joins with ", " and splits at a separator character.
 */
public final class ByteStrings {

	public static String join(String[] a, int from, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + count; i++) {
			if (i != from) sb.append(", ");
			sb.append(a[i]);
		}
		return sb.toString();
	}

	public static String join(ObjectList list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) sb.append(", ");
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * The parts between separators, in order. Empty parts are dropped unless keepEmpty is set.
	 */
	public static ObjectList split(String text, char sep, boolean keepEmpty) {
		ObjectList parts = new ObjectList();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == sep) {
				if (keepEmpty || i > start) parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		return parts;
	}
}
