/*
 * Two mutable fields with no logic; callers write and read them directly.
 */
package app.alveria.ui.controller;

/** Span and scale at the start of a pinch. */
public final class Pinch {
    public float startSpan, startScale;
}
