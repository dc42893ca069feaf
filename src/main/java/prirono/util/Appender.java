/*
 * Writes itself into the given Sink and returns a Sink.
 */
package prirono.util;

public interface Appender {
	Sink writeTo(Sink out);
}
