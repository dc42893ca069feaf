/*
 * Empty interface with no declared methods or constants of its own.
 */
package prirono;

public interface DiagnosticSource {
}
