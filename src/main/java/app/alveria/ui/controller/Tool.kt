/*
 * The buttons of the controller's toolbar, and the tools that keys of the pad can stand for. The
 * names are also the sprite strips' names ("tool-" plus the name in lower case), and icon is what
 * the toolbar draws when the sprites are missing.
 */
package app.alveria.ui.controller

/** A toolbar action: editing tools, and showing, hiding or leaving the controls. */
enum class Tool(val icon: KeyIcon) {
    ADD(KeyIcon.ADD),
    REMOVE(KeyIcon.REMOVE),
    SMALLER(KeyIcon.MINUS),
    BIGGER(KeyIcon.PLUS),
    OPACITY(KeyIcon.OPACITY),
    /** The options of the selected key; drawn like ADJUST. */
    OPTIONS(KeyIcon.EDIT),
    /** The touch gestures panel. */
    TOUCH(KeyIcon.TOUCH),
    RESET(KeyIcon.RESET),
    DONE(KeyIcon.DONE),
    SHOW(KeyIcon.SHOW),
    KEYBOARD(KeyIcon.KEYBOARD),
    /** Starts the layout editor. */
    ADJUST(KeyIcon.EDIT),
    /** Hides the controls. */
    HIDE(KeyIcon.HIDE),
}
