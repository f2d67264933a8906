/*
 * Passes the view, key code and KeyEvent to one of two static MainActivity handlers, together with
 * the MainActivity captured at construction.
 */
package com.termux.x11;

import android.view.KeyEvent;
import android.view.View;

public final /* synthetic */ class MainActivityKeyListener implements View.OnKeyListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivityKeyListener(MainActivity mainActivity, byte b) {
        this.$r8$classId = b;
        this.f$0 = mainActivity;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Id 0 selects the first handler and any other id the second. The handler's boolean
        // becomes the listener's consumed flag.
        switch (this.$r8$classId) {
            case 0:
                return MainActivity.$r8$lambda$8CzLC3HGWw2LDFF9ZuoxbulLsxE(this.f$0, view, i, keyEvent);
            default:
                return MainActivity.$r8$lambda$QBF0s_qaUXPaWruD1oKhPmp5j3E(this.f$0, view, i, keyEvent);
        }
    }
}
