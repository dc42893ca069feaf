/*
 * Empty interface with no declared members, methods or constants.
 */
package prirono;

public interface Element {
}
