package com.termux.x11;

import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatDelegate$SerialExecutor;
import androidx.appcompat.widget.AppCompatTextHelper$1;

import app.alveria.ui.controller.Control;
import app.alveria.ui.controller.ControllerView;
import app.alveria.ui.controller.KeyOut;
import app.alveria.ui.controller.KeyPanels;
import app.alveria.ui.kit.Dropdown;
import app.alveria.ui.kit.FButton;

import com.termux.x11.extrakeys.ExtraKeyButton;
import com.termux.x11.utils.TermuxX11ExtraKeys;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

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
            case 1:
                AppCompatDelegate$SerialExecutor serialExecutor = (AppCompatDelegate$SerialExecutor) this.f$0;
                Runnable runnable = (Runnable) this.f$1;
                // scheduleNext sits in finally, so the next queued task is still scheduled when
                // this one throws.
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 2:
                ((AppCompatTextHelper$1) this.f$0).onFontRetrieved((Typeface) this.f$1);
                return;
            case 3:
                ((Function1) this.f$0).invoke(new Result(this.f$1));
                return;
            case 4:
                ControllerView view = (ControllerView) this.f$0;
                Control control = (Control) this.f$1;
                // Fires only while the control still waits and still has pointers down. Clearing
                // waiting first makes a repeated run a no-op.
                if (control.waiting && !control.pointers.isEmpty()) {
                    control.waiting = false;
                    KeyOut o = control.out;
                    // With no output attached, no key is sent, but haptic feedback and redraw
                    // still happen.
                    if (o != null) {
                        o.press(control.codes);
                    }
                    view.haptic(ControllerView.CLICK);
                    view.acted(control);
                    view.invalidate();
                    return;
                }
                return;
            case 5:
                KeyPanels panels = (KeyPanels) this.f$0;
                EditText commander = (EditText) this.f$1;
                InputMethodManager imm = panels.activity.getSystemService(InputMethodManager.class);
                // Without the input service, nothing is shown and no error is raised.
                if (imm != null) {
                    imm.showSoftInput(commander, 0);
                    return;
                }
                return;
            case 6:
                Dropdown dd = (Dropdown) this.f$0;
                ScrollView scroll = (ScrollView) this.f$1;
                // getOrNull yields null for an out-of-range selected index, such as -1, so no
                // scroll happens.
                Object getOrNull = CollectionsKt.getOrNull(dd.items, dd.selected);
                FButton sel = (FButton) getOrNull;
                if (sel != null) {
                    // Centers the selected item. For example, top 400, viewport 300 and item 60
                    // give 400 - 120 = 280, leaving 120 px above and below it.
                    scroll.scrollTo(0, sel.getTop() - (scroll.getHeight() - sel.getHeight()) / 2);
                    return;
                }
                return;
            // Any id other than 0 to 5 ends up here.
            default:
                TermuxX11ExtraKeys.$r8$lambda$aKEmh7XjPON8onIH4HaO4SDbdls((TermuxX11ExtraKeys) this.f$0, (ExtraKeyButton) this.f$1);
                return;
        }
    }
}
