package prirono;

import android.util.Log;

/**
 * Logs through android.util.Log with the category as tag. The low 7 bits of the severity are the
 * level: up to 5 is an error, up to 10 a warning, up to 15 info, above that debug.
 */
public final class Logger {

	public static void log(String msg, int severity, String category) {
		log(null, msg, severity, category);
	}

	/**
	 * The source is named after the message, or stands in for a null message. A Throwable source
	 * adds its stack trace.
	 */
	public static void log(Object source, String msg, int severity, String category) {
		String text = msg == null ? String.valueOf(source)
			: source == null ? msg : msg + " [" + source + "]";
		if (source instanceof Throwable) text += '\n' + Log.getStackTraceString((Throwable)source);
		int level = severity & 0x7F;
		int priority = level <= 5 ? Log.ERROR : level <= 10 ? Log.WARN : level <= 15 ? Log.INFO : Log.DEBUG;
		Log.println(priority, category == null ? "prirono" : category, text);
	}
}
