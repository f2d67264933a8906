package app.alveria.ui.screens.launcher;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import app.alveria.LauncherActivity;
import app.alveria.Views;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The launcher with an installed game, its Settings opened by the Home button, and text lookups. */
public final class SettingsHost {
    private SettingsHost() {}

    /** The files an import leaves in files/game: the binary, info.json and one entity PNG. */
    public static void installGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File game = new File(app.getFilesDir(), "game");
        File binary = new File(game, "bin/arm64/factorio");
        binary.getParentFile().mkdirs();
        Files.writeString(binary.toPath(), "#!/bin/sh\n");
        File info = new File(game, "data/base/info.json");
        info.getParentFile().mkdirs();
        Files.writeString(info.toPath(), "{\"version\": \"2.0.0\"}");
        File png = new File(game, "data/base/graphics/entity/stand-in/stand-in.png");
        png.getParentFile().mkdirs();
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    }

    /** The launcher, started from the manifest, with Settings opened from Home. */
    public static LauncherActivity openSettings() throws Exception {
        installGame();
        ShadowChoreographer.setPaused(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(launcher, "Settings");
        return launcher;
    }

    /** Taps tab [index] of the settings' tab strip, as a finger would, after a 1280 x 720 layout. */
    public static void tab(LauncherActivity launcher, int index) {
        layout(launcher);
        app.alveria.ui.kit.FrameTabs tabs = launcher.getSettingsScreen().getTabs();
        float y = tabs.start(index) + tabs.tab / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, tabs.getWidth() / 2f, y, 0));
        tabs.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, tabs.getWidth() / 2f, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public static void layout(Activity activity) {
        View root = root(activity);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
    }

    /** Opens the dropdown showing [shown] and taps its option [option] in the list that pops up. */
    public static void choose(LauncherActivity launcher, String shown, String option) {
        layout(launcher);
        click(launcher, shown);
        android.widget.PopupWindow popup = app.alveria.ui.kit.Dropdown.Companion.getShowing();
        if (popup == null) throw new AssertionError("no list opened from \"" + shown + "\"");
        List<TextView> found = find(popup.getContentView(), option);
        if (found.isEmpty()) throw new AssertionError("the list has no \"" + option + "\"");
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Views whose text is [text] (a label with a note matches on the text before it), shown ones only. */
    public static List<TextView> find(View view, String text) {
        List<TextView> out = new ArrayList<>();
        for (TextView found : Views.under(view, TextView.class, true)) {
            String shown = found.getText().toString();
            if (shown.equals(text) || shown.startsWith(text + "  ")) out.add(found);
        }
        return out;
    }

    public static TextView view(Activity activity, String text) {
        List<TextView> found = find(root(activity), text);
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + text + "\"");
        return found.get(0);
    }

    public static void click(Activity activity, String text) {
        view(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
