/*
 * Runs the control layout editor, LayoutActivity, reached from the Controls tab of Settings or
 * built directly, at a fixed 1280 × 720 layout so that control centres and toolbar boxes are in
 * screen pixels. Taps and drags go through the activity's dispatchTouchEvent and idle the main
 * looper, so the editor reacts as it would to a finger. Tools are pressed by first placing the
 * toolbar's box for that tool and then tapping its centre. One test saves a layout with Done and
 * checks that a new ControllerView on another activity reads the same control back. The other
 * tests check the size limits, the opacity cycle, Reset, and the gesture setting under mouse and
 * keys.
 */
package app.alveria.ui.screens.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.alveria.LauncherActivity;
import app.alveria.core.controller.Input;
import app.alveria.core.system.Settings;
import app.alveria.ui.controller.Control;
import app.alveria.ui.controller.ControllerView;
import app.alveria.ui.controller.Gesture;
import app.alveria.ui.controller.Tool;
import app.alveria.ui.screens.game.OverlayView;
import app.alveria.ui.screens.launcher.ExampleStats;
import app.alveria.ui.screens.launcher.SettingsHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings, Controls, "Edit layout" opens the editor; a control is added, moved, resized and saved. */
@RunWith(RobolectricTestRunner.class)
public class LayoutActivityTest {

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event is followed by idling the looper, so work the editor posts in response runs
        // before the next event or assertion.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps [tool] where the toolbar draws it. */
    static void use(LayoutActivity editor, Tool tool) {
        java.util.List<Tool> tools = editor.view.tools();
        // place stores the computed rectangle in the toolbar's shared box field, so it must run
        // right before box is read, or the tap would land on the last tool placed.
        editor.view.getEditor().getToolbar().place(tools.indexOf(tool), tools.size());
        RectF box = editor.view.getEditor().getToolbar().box;
        tap(editor, box.centerX(), box.centerY());
    }

    @Test
    public void addMoveResizeSave() throws Exception {
        LauncherActivity launcher = SettingsHost.openSettings();
        SettingsHost.tab(launcher, 2);
        SettingsHost.click(launcher, "Edit layout");
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LayoutActivity.class.getName(), opened.getComponent().getClassName());

        // The editor is built from the intent Settings sent, so it starts with whatever extras
        // Settings put in it.
        LayoutActivity editor = Robolectric.buildActivity(LayoutActivity.class, opened).setup().get();
        SettingsHost.layout(editor);
        ControllerView view = editor.view;
        assertTrue(view.getEditor().getActive());

        // A control pressed is selected; Remove hides it, and Add offers it again.
        Control added = null;
        // The loop picks the first shown control that can be removed and offered again: not
        // "more", not a tool key, not a drawer and not inside a drawer.
        for (Control c : view.getLayout().getShownControls()) {
            if (!c.getId().equals("more") && !(c.getKind() instanceof app.alveria.ui.controller.Kind.ToolKey)
                    && !(c.getKind() instanceof app.alveria.ui.controller.Kind.Drawer) && c.getDrawer() == null) { added = c; break; }
        }
        tap(editor, view.getLayout().cx(added), view.getLayout().cy(added));
        assertEquals(added, view.getEditor().getSelected());
        use(editor, Tool.REMOVE);
        assertFalse(added.getShown());
        use(editor, Tool.ADD);
        java.util.List<Control> offered = view.getEditor().addable();
        // addable and rowRects are taken to list rows in the same order, so the control's index in
        // one gives its rectangle in the other.
        RectF row = view.getEditor().rowRects(offered).get(offered.indexOf(added));
        tap(editor, row.centerX(), row.centerY());
        assertTrue(added.getShown());
        assertEquals(added, view.getEditor().getSelected());

        // Moved by a finger, then made bigger.
        float x = view.getLayout().cx(added), y = view.getLayout().cy(added);
        // The drag moves 80 px toward the middle of the 1280 px width so the control stays on
        // screen; for example, x = 1200 moves to 1120.
        float toX = x < 640 ? x + 80 : x - 80;
        touch(editor, MotionEvent.ACTION_DOWN, x, y);
        touch(editor, MotionEvent.ACTION_MOVE, toX, y + 10);
        touch(editor, MotionEvent.ACTION_UP, toX, y + 10);
        float movedX = view.getLayout().cx(added), movedY = view.getLayout().cy(added);
        assertEquals(toX, movedX, 2f);
        float scale = added.getScale();
        use(editor, Tool.BIGGER);
        // Each Bigger press adds 0.1 to the control's scale.
        assertEquals(scale + 0.1f, added.getScale(), 0.001f);
        // Done saves the layout and finishes the editor, and the game screen below relies on that
        // save.
        use(editor, Tool.DONE);
        assertTrue(editor.isFinishing());

        // The game screen's controller reads the saved layout back.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity hosts a new ControllerView, so the layout can only have come from what
        // Done saved; the sprite callback just returns Unit.
        ControllerView played = new ControllerView(game, Input.PAD, new OverlayView(game, new ExampleStats()), sprites -> kotlin.Unit.INSTANCE);
        game.setContentView(played);
        SettingsHost.layout(game);
        Control back = null;
        // All controls are searched, not only the shown ones, so the getShown check below can fail
        // if the shown state was not saved.
        for (Control c : played.getLayout().getAllControls()) if (c.getId().equals(added.getId())) back = c;
        assertTrue(back.getShown());
        assertEquals(added.getScale(), back.getScale(), 0.001f);
        assertEquals(movedX, played.getLayout().cx(back), 2f);
        assertEquals(movedY, played.getLayout().cy(back), 2f);
    }

    @Test
    public void editorRules() {
        LayoutActivity editor = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        SettingsHost.layout(editor);
        ControllerView view = editor.view;
        Control control = view.getLayout().getShownControls().get(0);
        view.getEditor().setSelected(control);
        // Sizes stay within 0.6 and 1.8.
        for (int i = 0; i < 15; i++) use(editor, Tool.BIGGER);
        // Fifteen steps of 0.1 give 1.5, more than the 1.2 between the limits, so the scale
        // reaches 1.8 from any start within them; the same holds for Smaller and 0.6.
        assertEquals(1.8f, control.getScale(), 0.001f);
        for (int i = 0; i < 15; i++) use(editor, Tool.SMALLER);
        assertEquals(0.6f, control.getScale(), 0.001f);
        // Opacity steps through the presets and wraps round to the first.
        float start = view.getLayout().getOpacity();
        use(editor, Tool.OPACITY);
        // From the default opacity, one press gives 1 and the next wraps to 0.
        assertEquals(1f, view.getLayout().getOpacity(), 0.001f);
        use(editor, Tool.OPACITY);
        assertEquals(0f, view.getLayout().getOpacity(), 0.001f);
        // Reset gives the default opacity back and clears the selection; the editor stays open.
        use(editor, Tool.RESET);
        assertEquals(start, view.getLayout().getOpacity(), 0.001f);
        assertEquals(null, view.getEditor().getSelected());
        assertTrue(view.getEditor().getActive());
        assertFalse(editor.isFinishing());
    }

    /** With mouse and keys, Touch lets a gesture send nothing. */
    @Test
    public void aGestureSendsNothing() {
        // The setting is stored before the editor is built, so the editor opens in mouse-and-keys
        // mode.
        new Settings(RuntimeEnvironment.getApplication()).setControls(Settings.ScreenControls.MOUSE_AND_KEYS);
        LayoutActivity editor = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        SettingsHost.layout(editor);
        use(editor, Tool.TOUCH);
        ((ViewGroup) SettingsHost.view(editor, "Long press").getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        SettingsHost.click(editor, "Nothing");
        // Choosing Nothing leaves an empty action array for the long press gesture.
        assertEquals(0, editor.view.getLayout().getGestures().get(Gesture.LONG_PRESS).length);
    }
}
