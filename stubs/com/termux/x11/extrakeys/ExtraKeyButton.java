/*
 * Stand-in for one button of the bundled X server's extra-keys row. This tree names it only as a
 * parameter type (TermuxX11ExtraKeys, MainActivityActionRunnable), so it has no members.
 */
package com.termux.x11.extrakeys;

public final class ExtraKeyButton {
}
