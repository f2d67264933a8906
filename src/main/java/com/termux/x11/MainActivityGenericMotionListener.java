/*
 * Handles generic motion events by delegating to one of three static handlers chosen by the byte
 * id: two in MainActivity and one in X11ToolbarViewPager.PageAdapter. Nothing else is captured, so
 * each handler sees only the view and the event.
 */
package com.termux.x11;

import android.view.MotionEvent;
import android.view.View;

import com.termux.x11.utils.X11ToolbarViewPager;

public final /* synthetic */ class MainActivityGenericMotionListener implements View.OnGenericMotionListener {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ MainActivityGenericMotionListener(byte b) {
        this.$r8$classId = b;
    }

    @Override
    public final boolean onGenericMotion(View view, MotionEvent motionEvent) {
        // Ids 0 and 1 pick the MainActivity handlers, and any other value picks the PageAdapter
        // one.
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$CyyHrntrDgO8BmxrT0I5DB0fFjY(view, motionEvent);
            case 1:
                return MainActivity.$r8$lambda$wQfbt47Xi3uCzlXME5pj2ez26iE(view, motionEvent);
            default:
                return X11ToolbarViewPager.PageAdapter.$r8$lambda$bCZ6QHqXhwQ4JBH7PG8BUpn0QzU(view, motionEvent);
        }
    }
}
