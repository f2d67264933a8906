/*
 * Stand-in for the bundled X server's toolbar pager. This tree calls only the PageAdapter's static
 * listener bodies (the default ids of MainActivityGenericMotionListener, MainActivityHoverListener
 * and MainActivityTouchListener). The game screen here has no toolbar pager, so they consume
 * nothing.
 */
package com.termux.x11.utils;

import android.view.MotionEvent;
import android.view.View;

public final class X11ToolbarViewPager {
    public static final class PageAdapter {
        public static boolean $r8$lambda$bCZ6QHqXhwQ4JBH7PG8BUpn0QzU(View view, MotionEvent event) {
            return false;
        }

        public static boolean $r8$lambda$0Moy_NkMjy_6mvYnracxJ1lRz3M(View view, MotionEvent event) {
            return false;
        }

        public static boolean $r8$lambda$iY_gtcoW0vlrhNS7iE6bekmEil8(View view, MotionEvent event) {
            return false;
        }
    }
}
