/*
 * Captured-pointer listener with no captured objects. The byte id chooses which of two static
 * MainActivity handlers receives the view and the event.
 */
package com.termux.x11;

import android.view.MotionEvent;
import android.view.View;

public final /* synthetic */ class MainActivityPointerListener implements View.OnCapturedPointerListener {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ MainActivityPointerListener(byte b) {
        this.$r8$classId = b;
    }

    @Override
    public final boolean onCapturedPointer(View view, MotionEvent motionEvent) {
        // Id 0 selects the first handler and any other value the second; the chosen handler's
        // result is returned.
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$xGP_afUJ50e_9KCUR92lYnUfW5Q(view, motionEvent);
            default:
                return MainActivity.$r8$lambda$1aAjeArTqUEUtbtyUgwMvmEg_gQ(view, motionEvent);
        }
    }
}
