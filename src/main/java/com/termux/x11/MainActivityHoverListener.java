/*
 * Forwards each hover event and its view to one of three static handlers selected by the byte id
 * fixed at construction. The listener holds no other state.
 */
package com.termux.x11;

import android.view.MotionEvent;
import android.view.View;

import com.termux.x11.utils.X11ToolbarViewPager;

public final /* synthetic */ class MainActivityHoverListener implements View.OnHoverListener {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ MainActivityHoverListener(byte b) {
        this.$r8$classId = b;
    }

    @Override
    public final boolean onHover(View view, MotionEvent motionEvent) {
        // Ids 0 and 1 map to the MainActivity handlers and other values to the PageAdapter
        // handler. The returned boolean reports whether the hover was consumed.
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$PUNfKrnKfPb9mGlm6T5q_xLyxIc(view, motionEvent);
            case 1:
                return MainActivity.$r8$lambda$pXYrprlViQS4encm8S1gpCPLIYY(view, motionEvent);
            default:
                return X11ToolbarViewPager.PageAdapter.$r8$lambda$0Moy_NkMjy_6mvYnracxJ1lRz3M(view, motionEvent);
        }
    }
}
