/*
 * Touch listener with no captured state. It sends the view and event to a static MainActivity
 * handler for id 0, or to one in X11ToolbarViewPager.PageAdapter for any other id.
 */
package com.termux.x11;

import android.view.MotionEvent;
import android.view.View;

import com.termux.x11.utils.X11ToolbarViewPager;

public final /* synthetic */ class MainActivityTouchListener implements View.OnTouchListener {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ MainActivityTouchListener(byte b) {
        this.$r8$classId = b;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The chosen handler's return value is passed back as the listener's consumed result.
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$F0v7GHGwkC6LpivCBTU9hzkk5UU(view, motionEvent);
            default:
                return X11ToolbarViewPager.PageAdapter.$r8$lambda$iY_gtcoW0vlrhNS7iE6bekmEil8(view, motionEvent);
        }
    }
}
