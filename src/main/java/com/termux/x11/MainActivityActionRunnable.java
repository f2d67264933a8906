package com.termux.x11;

import android.widget.LinearLayout;

import com.termux.x11.extrakeys.ExtraKeyButton;
import com.termux.x11.utils.TermuxX11ExtraKeys;

/**
 * f$0 and f$1 are untyped, and each case casts them. A mismatched id and argument pair is accepted
 * when built but throws ClassCastException on run.
 */
public final /* synthetic */ class MainActivityActionRunnable implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ MainActivityActionRunnable(Object obj, Object obj2, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$S6omhabVFonWIuiNd6PGqUVu6z4((MainActivity) this.f$0, (LinearLayout) this.f$1);
                return;
            // Ids 1 to 6 were other classes' lambdas that the shrinker merged into this one: the
            // serial executor's next task and the text helper's font callback (appcompat library
            // residue; appcompat is not on the class path), background's result post (Util.kt),
            // ControllerView's long-press timer, KeyPanels' keyboard request and Dropdown's scroll
            // to the selection. Their own Kotlin files hold them, so they are built there only.
            // Any id other than 0 ends up here.
            default:
                TermuxX11ExtraKeys.$r8$lambda$aKEmh7XjPON8onIH4HaO4SDbdls((TermuxX11ExtraKeys) this.f$0, (ExtraKeyButton) this.f$1);
                return;
        }
    }
}
