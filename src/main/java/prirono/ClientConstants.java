/*
 * Empty interface that declares no constants or methods of its own.
 */
package prirono;

public interface ClientConstants {
}
