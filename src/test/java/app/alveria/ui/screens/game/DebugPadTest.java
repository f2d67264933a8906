/*
 * Checks that an ordered broadcast on the debug pad action, sent through the app context, gets a
 * result string back and turns into 4-byte button and axis records on the game's input socket.
 * Each send idles the main looper so the receiver runs. GameHost.messages then drains what the
 * game side received since the last call and formats it.
 */
package app.alveria.ui.screens.game;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import app.alveria.AlveRiaApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The debug broadcast dev.alveria.debug.PAD, registered by a debuggable build, drives the pad. */
@RunWith(RobolectricTestRunner.class)
public class DebugPadTest {
    final GameHost host = new GameHost();

    @After
    public void end() throws Exception { host.end(); }

    @Test
    public void broadcastAnswers() throws Exception {
        // A debuggable build: the app registers the receiver at its start.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ((AlveRiaApp) host.app).onCreate();
        // With no session there is no client on the socket, so the answer is an error. The press
        // still changes the pad state, which the session started next replays.
        assertEquals("gamepad not connected", send("press", "south"));
        host.session();
        // The new client gets the pad as it stands: SOUTH is held.
        assertEquals("B 0 1 0", host.messages());
        assertEquals("sent", send("release", "south"));
        assertEquals("sent", send("press", "north"));
        // Names are matched without regard to case: NORTH releases the button that north pressed,
        // as button 3.
        assertEquals("sent", send("release", "NORTH"));
        assertEquals("B 0 0 0, B 3 1 0, B 3 0 0", host.messages());
        Intent axis = new Intent("dev.alveria.debug.PAD").putExtra("axis", "left_trigger").putExtra("value", 32767);
        // Full scale 32767 on left_trigger comes out as axis 4 with the same byte pair that a
        // pressed R2 gives axis 5 in GameScreenTest.
        assertEquals("sent", send(axis));
        assertEquals("A 4 254 127", host.messages());
        // An unknown name gets an error answer and leaves the socket silent, as the empty drain
        // below shows.
        assertEquals("unknown button or axis: jump", send("tap", "jump"));
        assertEquals("", host.messages());
    }

    String send(String extra, String name) throws Exception {
        return send(new Intent("dev.alveria.debug.PAD").putExtra(extra, name));
    }

    String send(Intent intent) throws Exception {
        List<String> result = new ArrayList<>();
        // The final receiver runs after the app's receiver and reads the result data it set; if
        // nothing reached it, send returns "no answer".
        host.app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent got) { result.add(getResultData()); }
        }, null, Activity.RESULT_OK, null, null);
        // Ordered broadcasts are delivered on the main looper, so the result list stays empty
        // until the looper is idled.
        ShadowLooper.idleMainLooper();
        return result.isEmpty() ? "no answer" : result.get(0);
    }
}
