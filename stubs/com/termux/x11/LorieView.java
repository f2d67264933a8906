/*
 * Stand-in for the bundled X server's display view, which the game screen (MainActivity) shows and
 * the app's input code talks to. Written only from the calls in this tree: connected() (polled by
 * GameScreens), the soft keyboard (toggleKeyboardVisible, setKeyboardVisible), mouse and wheel
 * events (PointerGestures, InputRouter) and keys (MainActivity's key listener). Here the X server
 * is a separate stand-in program: the view counts as connected once the server's socket file
 * (MainActivity.serverSocket) exists, and it keeps what it would send to the server in events.
 */
package com.termux.x11;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LorieView extends View {
    /** What went to the X server, one line per event: "mouse 10.0 20.0" (a move), "mouse 0.0 0.0 1 down", "key 0 29 up". */
    public final List<String> events = new ArrayList<>();
    private String socket;
    private boolean keyboardVisible;

    public LorieView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Connects to the X server listening on the socket at the given path. */
    public void connect(String socket) {
        this.socket = socket;
    }

    public boolean connected() {
        return socket != null && new File(socket).exists();
    }

    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
        InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
        if (imm == null) {
            return;
        }
        if (visible) {
            requestFocus();
            imm.showSoftInput(this, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void toggleKeyboardVisible() {
        setKeyboardVisible(!keyboardVisible);
    }

    /** A pointer move or button change; relative moves carry deltas, button 0 is no button. */
    public void sendMouseEvent(float x, float y, int button, boolean down, boolean relative) {
        synchronized (events) {
            events.add("mouse " + x + " " + y + (button == 0 ? "" : " " + button + (down ? " down" : " up")) + (relative ? " relative" : ""));
        }
    }

    public void sendMouseWheelEvent(float dx, float dy) {
        synchronized (events) {
            events.add("wheel " + dx + " " + dy);
        }
    }

    public void sendKeyEvent(int scanCode, int keyCode, boolean down) {
        synchronized (events) {
            events.add("key " + scanCode + " " + keyCode + (down ? " down" : " up"));
        }
    }

    /** Text typed on the soft keyboard arrives as key events (BaseInputConnection). */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        info.inputType = EditorInfo.TYPE_NULL;
        return new BaseInputConnection(this, false);
    }
}
