/*
 * Declares the handle an addon fires its declared event through; values are matched to the
 * declared variables by position, and inUse can be checked before firing.
 */
package dev.flint.api;

/** An event an addon declared; the addon fires it and scripts handle it. */
public interface AddonEvent {
    String name();

    /** True while some loaded script handles this event. */
    boolean inUse();

    /** Runs the handlers with the variables' values in declared order; true if a handler cancelled it. */
    boolean fire(Object anchor, Object... values);

    /** As {@link #fire}, with the addon's own event object ({@code cancel} reaches it). */
    void fireWith(Object anchor, Object event, Object... values);
}
