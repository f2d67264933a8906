/*
 * Names three drawing states: nothing drawn, drawn still, or drawn moving.
 */
package app.alveria.ui.controller;

public enum Drawn {
    NONE,
    STILL,
    MOVING;
}
