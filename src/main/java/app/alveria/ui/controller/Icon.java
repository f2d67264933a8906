/*
 * Enumerates two icon constants, VIEW and MENU, carrying no data or behavior.
 */
package app.alveria.ui.controller;

public enum Icon {
        VIEW, MENU
}
