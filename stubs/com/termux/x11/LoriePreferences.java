/*
 * Stand-in for the bundled X server's preferences screen. This tree calls only two static lambda
 * bodies: the preference fragment's text-dialog click (MainActivityDialogClickListener, any id
 * other than 0) and the Receiver's no-argument one (SessionRunnables). The app writes the X
 * server's preferences itself ("<package>_preferences") and shows no such screen, so neither body
 * has anything to do here.
 */
package com.termux.x11;

import android.content.DialogInterface;
import android.widget.EditText;

public final class LoriePreferences {
    public static final class LoriePreferenceFragment {
        public static void $r8$lambda$RqB_gUGP2IyLa3GhmucdRjrUPcU(LoriePreferenceFragment fragment, EditText text, DialogInterface dialog, int which) {
        }
    }

    public static final class Receiver {
        public static void $r8$lambda$Mol9tD3sb_bEAjiPEijvOfH5hYg() {
        }
    }
}
