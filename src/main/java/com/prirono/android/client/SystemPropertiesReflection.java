package com.prirono.android.client;

import android.content.Context;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
public class SystemPropertiesReflection {

	/**
	 * Returns the property's value, or null when it is not set. A failed lookup throws
	 * IllegalArgumentException.
	 */
	public static String get(Context ctx, String key) {
		try {
			Class<?> sp = ctx.getClassLoader().loadClass("android.os.SystemProperties");
			String value = (String) sp.getMethod("get", String.class).invoke(null, key);
			return value == null || value.isEmpty() ? null : value;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalArgumentException("Cannot read system property " + key, e);
		}
	}
}
