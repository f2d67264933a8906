/*
 * Turns a click on a view into one call to a static MainActivity handler. The handler gets the
 * activity, the four buttons captured at construction and the clicked view, in that fixed order.
 */
package com.termux.x11;

import android.view.View;
import android.widget.Button;

public final /* synthetic */ class MainActivityClickListener implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ Button f$3;
    public final /* synthetic */ Button f$4;

    public /* synthetic */ MainActivityClickListener(MainActivity mainActivity, Button button, Button button2, Button button3, Button button4) {
        this.f$0 = mainActivity;
        this.f$1 = button;
        this.f$2 = button2;
        this.f$3 = button3;
        this.f$4 = button4;
    }

    @Override
    public final void onClick(View view) {
        // The handler receives the buttons as f$1 to f$4 in constructor order, so swapping
        // constructor arguments swaps the roles the handler gives those buttons.
        MainActivity.$r8$lambda$K6_9_muMwLUPwVjHZ2kPW2_u_gg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
