/*
 * Forwards captured-pointer events to one of two static MainActivity handlers. Each call also
 * passes the activity and the LorieView given at construction. The byte id fixed in the
 * constructor picks the handler.
 */
package com.termux.x11;

import android.view.MotionEvent;
import android.view.View;

public final /* synthetic */ class MainActivityCapturedPointerListener implements View.OnCapturedPointerListener {
    /**
     * Selects the handler: 0 means the first one, and any other value means the second.
     */
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ LorieView f$1;

    public /* synthetic */ MainActivityCapturedPointerListener(MainActivity mainActivity, LorieView lorieView, byte b) {
        this.$r8$classId = b;
        this.f$0 = mainActivity;
        this.f$1 = lorieView;
    }

    @Override
    public final boolean onCapturedPointer(View view, MotionEvent motionEvent) {
        // Both branches return the handler's boolean, which Android reads as whether the captured
        // event was consumed.
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$IH3UEnOrgji2p81YOw8HJDi_nSY(this.f$0, this.f$1, view, motionEvent);
            default:
                return MainActivity.$r8$lambda$tXokLs8_9cl6Y_F8XaH_Hio1UkY(this.f$0, this.f$1, view, motionEvent);
        }
    }
}
