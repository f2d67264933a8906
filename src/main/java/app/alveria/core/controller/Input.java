/*
 * Lists three input kinds: PAD, KEYS and KEYBOARD.
 */
package app.alveria.core.controller;

public enum Input {
    PAD,
    KEYS,
    KEYBOARD
}
