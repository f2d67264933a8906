/*
 * Stand-in for the bundled X server's extra-keys handler. This tree calls only the static
 * lambda body below (MainActivityActionRunnable, default id); the game screen here has its own
 * keys bar (MainActivity), so the body has nothing to do.
 */
package com.termux.x11.utils;

import com.termux.x11.extrakeys.ExtraKeyButton;

public final class TermuxX11ExtraKeys {
    public static void $r8$lambda$aKEmh7XjPON8onIH4HaO4SDbdls(TermuxX11ExtraKeys keys, ExtraKeyButton button) {
    }
}
