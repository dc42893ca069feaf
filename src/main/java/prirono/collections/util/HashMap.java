package prirono.collections.util;

/**
 * A map of string keys to string values.
 */
public final class HashMap extends java.util.HashMap<String, String> {
}
