/*
 * Forwards touch events to one of two static MainActivity handlers, together with the activity and
 * two captured objects. The byte id decides both which handler runs and how the untyped field is
 * read.
 */
package com.termux.x11;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final /* synthetic */ class MainActivityLorieTouchListener implements View.OnTouchListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    /**
     * This field is cast to View for id 0 and to Integer for other ids, and f$2 is cast to
     * LorieView or Button in the same way. The id and the arguments must therefore agree, or the
     * cast throws.
     */
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ View f$2;

    public /* synthetic */ MainActivityLorieTouchListener(MainActivity mainActivity, Object obj, View view, byte b) {
        this.$r8$classId = b;
        this.f$0 = mainActivity;
        this.f$1 = obj;
        this.f$2 = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$p6kTbFXBIeALHgoI9qzJm_gpCH8(this.f$0, (View) this.f$1, (LorieView) this.f$2, view, motionEvent);
            default:
                return MainActivity.$r8$lambda$UqZZUqHBU92jZbjCcxUMkGJB79M(this.f$0, (Integer) this.f$1, (Button) this.f$2, view, motionEvent);
        }
    }
}
