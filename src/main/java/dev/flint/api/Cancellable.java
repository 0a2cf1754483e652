/*
 * Marks an addon's event object that a script's cancel can stop.
 */
package dev.flint.api;

/** An event object that a script's {@code cancel} stops. */
public interface Cancellable {
    void cancel();
}
