package app.alveria.ui.controller;

/**
 * Declares no members; implementing it adds no methods to write.
 */
public interface GestureOut {}
