/*
 * An empty interface: implementers get no methods to provide or inherit.
 */
package prirono;

public interface Sized {
}
