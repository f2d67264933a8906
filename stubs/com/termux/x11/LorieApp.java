/*
 * Stand-in for the bundled X server's Application class, which AlveRiaApp extends. Written only
 * from the calls in this tree: AlveRiaApp overrides onCreate and onTrimMemory (Application's) and
 * onActivityResumed(MainActivity), which MainActivity calls when it resumes.
 */
package com.termux.x11;

import android.app.Application;

public class LorieApp extends Application {
    /** Called by the game screen each time it resumes. */
    public void onActivityResumed(MainActivity activity) {
    }
}
