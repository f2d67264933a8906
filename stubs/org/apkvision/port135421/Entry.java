package org.apkvision.port135421;

import android.app.Activity;

/**
 * Stand-in for an outside library's entry point that the launcher calls first in onCreate. The
 * library is not available here; this stand-in does nothing, so the launcher goes on as before.
 */
public final class Entry {
    private Entry() {
    }

    public static void show(Activity activity) {
    }
}
