/*
 * Stand-in for the bundled X server's activity: the game screen the launcher starts. Written only
 * from the calls in this tree:
 * - the app's members: serverSocket (AlveRiaApp), lorieView (GameScreen, GameScreens, GameBorder,
 *   PointerGestures), mLorieKeyListener (GameScreen reads and wraps it), mInputHandler.mRenderData
 *   (PointerGestures), a FrameLayout R.id.frame holding the LorieView with FrameLayout margins
 *   (GameBorder, GameScreens), tryConnect and onPreferencesChangedCallback (the dispatch runnable);
 * - the static bodies that the MainActivity*Listener and *Runnable classes of this package call,
 *   and the registration of those listeners on this screen's views;
 * - the X server preferences the app writes ("<package>_preferences": fullscreen, hideCutout,
 *   forceOrientation, screenIdleTimeout, displayScale, showAdditionalKbd, additionalKbdVisible).
 * All is set up in onCreate, before the app's GameScreen is built in onActivityPostCreated. Keys
 * and pointer input end in the LorieView, which stands for the X server.
 */
package com.termux.x11;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.termux.x11.input.RenderData;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /** The X server's socket, where the display connects (set by the app at start). */
    public static String serverSocket;

    /** Keys of the extra keys bar, in button order. */
    static final int[] EXTRA_KEYS = {KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_ALT_LEFT};
    static final String[] EXTRA_LABELS = {"ESC", "TAB", "CTRL", "ALT"};

    /** Holds the mapping from the display view to the X screen. */
    public static final class InputHandler {
        public final RenderData mRenderData = new RenderData();
    }

    public final InputHandler mInputHandler = new InputHandler();
    public View.OnKeyListener mLorieKeyListener;
    private LorieView lorieView;
    private FrameLayout frame;
    private LinearLayout extraKeys;

    public LorieView getLorieView() {
        return lorieView;
    }

    SharedPreferences preferences() {
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        frame.setId(R.id.frame);
        lorieView = new LorieView(this);
        frame.addView(lorieView, new FrameLayout.LayoutParams(-1, -1));
        extraKeys = new LinearLayout(this);
        extraKeys.setOrientation(LinearLayout.HORIZONTAL);
        Button[] buttons = new Button[EXTRA_KEYS.length];
        for (int i = 0; i < buttons.length; i++) {
            Button b = new Button(this);
            b.setText(EXTRA_LABELS[i]);
            b.setFocusable(false);
            buttons[i] = b;
            extraKeys.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnTouchListener(new MainActivityLorieTouchListener(this, EXTRA_KEYS[i], buttons[i], (byte) 1));
            buttons[i].setOnClickListener(new MainActivityClickListener(this, buttons[0], buttons[1], buttons[2], buttons[3]));
            buttons[i].setOnCapturedPointerListener(new MainActivityPointerListener((byte) 1));
        }
        extraKeys.setVisibility(View.GONE);
        frame.addView(extraKeys, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(frame);

        // The display's key listener is the one the app reads and wraps (GameScreen).
        mLorieKeyListener = new MainActivityKeyListener(this, (byte) 0);
        lorieView.setOnKeyListener(mLorieKeyListener);
        lorieView.setOnTouchListener(new MainActivityLorieTouchListener(this, extraKeys, lorieView, (byte) 0));
        lorieView.setOnCapturedPointerListener(new MainActivityCapturedPointerListener(this, lorieView, (byte) 0));
        lorieView.setOnGenericMotionListener(new MainActivityGenericMotionListener((byte) 0));
        lorieView.setOnHoverListener(new MainActivityHoverListener((byte) 0));
        frame.setOnCapturedPointerListener(new MainActivityCapturedPointerListener(this, lorieView, (byte) 1));
        extraKeys.setOnKeyListener(new MainActivityKeyListener(this, (byte) 1));
        extraKeys.setOnTouchListener(new MainActivityTouchListener((byte) 0));
        extraKeys.setOnGenericMotionListener(new MainActivityGenericMotionListener((byte) 1));
        extraKeys.setOnHoverListener(new MainActivityHoverListener((byte) 1));
        extraKeys.setOnCapturedPointerListener(new MainActivityPointerListener((byte) 0));
        onPreferencesChangedCallback();
        lorieView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getApplication() instanceof LorieApp) {
            ((LorieApp) getApplication()).onActivityResumed(this);
        }
        lorieView.post(new MainActivityDispatchRunnable(this, (byte) 0));
        lorieView.post(new MainActivityDispatchRunnable(this, (byte) 3));
    }

    /** Connects the display to the X server's socket. */
    public void tryConnect() {
        lorieView.connect(serverSocket);
    }

    /** Applies the X server's preferences to this screen; each step is one dispatch runnable. */
    public void onPreferencesChangedCallback() {
        new MainActivityActionRunnable(this, extraKeys, (byte) 0).run();
        for (byte id : new byte[] {1, 2, 4, 5, 6, 7}) {
            new MainActivityDispatchRunnable(this, id).run();
        }
    }

    /** Shows the extra keys bar when the preferences turn it on. */
    public static void $r8$lambda$S6omhabVFonWIuiNd6PGqUVu6z4(MainActivity activity, LinearLayout bar) {
        SharedPreferences p = activity.preferences();
        boolean shown = p.getBoolean("showAdditionalKbd", false) && p.getBoolean("additionalKbdVisible", false);
        bar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** "fullscreen": hides the system bars. */
    public static void $r8$lambda$suDcg0doVN6HU9wfQ3UBJnYUed4(MainActivity activity) {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) {
            return;
        }
        if (activity.preferences().getBoolean("fullscreen", false)) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            controller.show(WindowInsets.Type.systemBars());
        }
    }

    /** "hideCutout": draws into the cutout area. */
    public static void $r8$lambda$aqDa_OJ3HNHCBocKPWLQwqOY8P0(MainActivity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = activity.preferences().getBoolean("hideCutout", false)
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(attributes);
    }

    /** "forceOrientation": landscape, portrait or as the phone turns. */
    public static void $r8$lambda$Lw0gMsP9G38O8npvXaatvxOBkU0(MainActivity activity) {
        String orientation = activity.preferences().getString("forceOrientation", "auto");
        activity.setRequestedOrientation("landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : "portrait".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** "screenIdleTimeout": "never" keeps the screen on. */
    public static void $r8$lambda$wmwXv0GEjlYUhSLQPe9vhbGLNSE(MainActivity activity) {
        if ("never".equals(activity.preferences().getString("screenIdleTimeout", ""))) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** "displayScale" (percent): the X screen is the view drawn at that scale. */
    public static void $r8$lambda$Ypued66P9xlH4XaIP0V9mbO9isU(MainActivity activity) {
        int percent = activity.preferences().getInt("displayScale", 100);
        activity.mInputHandler.mRenderData.scale = percent > 0 ? 100f / percent : 1f;
    }

    /** Keeps the display focused, so keys go to the X server. */
    public static void $r8$lambda$0Y6_5BxeZfSf_0DP5DbDU_g1YVM(MainActivity activity) {
        if (activity.extraKeys.getVisibility() != View.VISIBLE || !activity.extraKeys.hasFocus()) {
            activity.lorieView.requestFocus();
        }
    }

    /** The display's keys go to the X server; Back is left to the activity. */
    public static boolean $r8$lambda$8CzLC3HGWw2LDFF9ZuoxbulLsxE(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return false;
        }
        activity.lorieView.sendKeyEvent(event.getScanCode(), keyCode, action == KeyEvent.ACTION_DOWN);
        return true;
    }

    /** Keys that reach the extra keys bar go on to the display's listener. */
    public static boolean $r8$lambda$QBF0s_qaUXPaWruD1oKhPmp5j3E(MainActivity activity, View view, int keyCode, KeyEvent event) {
        return activity.mLorieKeyListener.onKey(activity.lorieView, keyCode, event);
    }

    /**
     * A finger on the display moves the X pointer there and holds the left button while down.
     * Touches under the shown extra keys bar are left to the bar.
     */
    public static boolean $r8$lambda$p6kTbFXBIeALHgoI9qzJm_gpCH8(MainActivity activity, View bar, LorieView lorie, View view, MotionEvent event) {
        if (bar.getVisibility() == View.VISIBLE && event.getY() >= bar.getTop()) {
            return false;
        }
        float[] point = new float[2];
        activity.mInputHandler.mRenderData.mapScreenPoint(event.getX(), event.getY(), point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lorie.sendMouseEvent(point[0], point[1], 0, false, false);
                lorie.sendMouseEvent(point[0], point[1], 1, true, false);
                return true;
            case MotionEvent.ACTION_MOVE:
                lorie.sendMouseEvent(point[0], point[1], 0, false, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lorie.sendMouseEvent(point[0], point[1], 1, false, false);
                return true;
            default:
                return false;
        }
    }

    /** An extra key is held while its button is: key down on touch, key up on release. */
    public static boolean $r8$lambda$UqZZUqHBU92jZbjCcxUMkGJB79M(MainActivity activity, Integer keyCode, Button button, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.lorieView.sendKeyEvent(0, keyCode, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.lorieView.sendKeyEvent(0, keyCode, false);
                break;
            default:
                break;
        }
        // Not consumed, so the button still shows its press and reports the click.
        return false;
    }

    /** After one of the four extra keys is used, the display takes the focus back. */
    public static void $r8$lambda$K6_9_muMwLUPwVjHZ2kPW2_u_gg(MainActivity activity, Button esc, Button tab, Button ctrl, Button alt, View view) {
        new MainActivityDispatchRunnable(activity, (byte) 7).run();
    }

    /** This screen opens no list dialog of its own; a choice only closes it. */
    public static void $r8$lambda$0sB1fwGDyPVXsj1wkVS46KdWRY4(MainActivity activity, ArrayList items, DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /** With the pointer captured, mouse moves are relative; buttons and the wheel go along. */
    public static boolean $r8$lambda$IH3UEnOrgji2p81YOw8HJDi_nSY(MainActivity activity, LorieView lorie, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lorie.sendMouseEvent(event.getX(), event.getY(), 0, false, true);
                return true;
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                lorie.sendMouseEvent(0f, 0f, button(event.getActionButton()), event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS, true);
                return true;
            case MotionEvent.ACTION_SCROLL:
                lorie.sendMouseWheelEvent(event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 120f, -event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120f);
                return true;
            default:
                return false;
        }
    }

    /** A captured pointer reaching the frame belongs to the display. */
    public static boolean $r8$lambda$tXokLs8_9cl6Y_F8XaH_Hio1UkY(MainActivity activity, LorieView lorie, View view, MotionEvent event) {
        return $r8$lambda$IH3UEnOrgji2p81YOw8HJDi_nSY(activity, lorie, lorie, event);
    }

    /** A captured pointer reaching the extra keys bar belongs to the display. */
    public static boolean $r8$lambda$xGP_afUJ50e_9KCUR92lYnUfW5Q(View view, MotionEvent event) {
        MainActivity activity = (MainActivity) view.getContext();
        return $r8$lambda$IH3UEnOrgji2p81YOw8HJDi_nSY(activity, activity.lorieView, view, event);
    }

    /** A captured pointer reaching an extra key button gives the capture up. */
    public static boolean $r8$lambda$1aAjeArTqUEUtbtyUgwMvmEg_gQ(View view, MotionEvent event) {
        view.releasePointerCapture();
        return true;
    }

    /** A mouse wheel over the display turns the X server's wheel. */
    public static boolean $r8$lambda$CyyHrntrDgO8BmxrT0I5DB0fFjY(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        ((LorieView) view).sendMouseWheelEvent(event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 120f, -event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120f);
        return true;
    }

    /** Generic motion over the extra keys bar stays with the bar. */
    public static boolean $r8$lambda$wQfbt47Xi3uCzlXME5pj2ez26iE(View view, MotionEvent event) {
        return true;
    }

    /** A hovering mouse over the display moves the X pointer. */
    public static boolean $r8$lambda$PUNfKrnKfPb9mGlm6T5q_xLyxIc(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_HOVER_MOVE) {
            return false;
        }
        float[] point = new float[2];
        ((MainActivity) view.getContext()).mInputHandler.mRenderData.mapScreenPoint(event.getX(), event.getY(), point);
        ((LorieView) view).sendMouseEvent(point[0], point[1], 0, false, false);
        return true;
    }

    /** Hovering over the extra keys bar doesn't move the X pointer. */
    public static boolean $r8$lambda$pXYrprlViQS4encm8S1gpCPLIYY(View view, MotionEvent event) {
        return true;
    }

    /** Touches on the extra keys bar between its buttons stay with the bar. */
    public static boolean $r8$lambda$F0v7GHGwkC6LpivCBTU9hzkk5UU(View view, MotionEvent event) {
        return true;
    }

    static int button(int actionButton) {
        switch (actionButton) {
            case MotionEvent.BUTTON_SECONDARY:
                return 3;
            case MotionEvent.BUTTON_TERTIARY:
                return 2;
            default:
                return 1;
        }
    }
}
