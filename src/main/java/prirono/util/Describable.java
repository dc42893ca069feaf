/*
 * Something that can describe itself as text and give a normalized form.
 */
package prirono.util;

public interface Describable {
	String describe();
	Describable normalized();
}
