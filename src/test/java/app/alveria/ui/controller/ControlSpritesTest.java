/*
 * Checks that ControlSprites.decode scales one JSON sheet entry by a factor into a Sprite. It also
 * checks that decodeAll loads the whole set but holds back the names in LATER until they are asked
 * for.
 */
package app.alveria.ui.controller;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlSpritesTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** A sheet's cells scale to whole pixels, never below 1; centre and height follow the rounded width; frame lists default empty. */
    @Test
    public void sheets() throws Exception {
        JSONObject entry = new JSONObject("{\"file\":\"buttons.png\",\"frames\":3,\"frameW\":33,\"frameH\":20,\"cx\":10,\"cy\":4,\"press\":[1,2],\"held\":2}");
        Sprite sprite = ControlSprites.decode(context, entry, 1.5f);
        // frameW 33 × 1.5 = 49.5 rounds to 50. The ratio then becomes 50/33 rather than 1.5, so
        // the height 20 × 50/33 ≈ 30.3 gives 30, and cx scales by the same ratio. The bitmap is 3
        // frames × 50 = 150 wide.
        assertEquals(50, sprite.frameW);
        assertEquals(30, sprite.frameH);
        assertEquals(150, sprite.bitmap.getWidth());
        assertEquals(50f / 33, sprite.ratio, 1e-6);
        assertEquals(10 * 50f / 33, sprite.cx, 1e-4);
        assertEquals(20 * 50f / 33, sprite.controlH, 1e-4);
        // With no release list given, release is empty; with no fps given, fps is 60.
        assertEquals("[1, 2] [] 2 60", Arrays.toString(sprite.press) + " " + Arrays.toString(sprite.release) + " " + sprite.held + " " + sprite.fps);
        assertNull(sprite.base);
        // 64 × 0.01 is under one pixel, yet the frame is still 1x1. An entry given by w and h
        // instead of frames decodes as one frame, and base is read as written.
        Sprite tiny = ControlSprites.decode(context, new JSONObject("{\"file\":\"knob.png\",\"w\":64,\"h\":64,\"base\":\"stick\"}"), 0.01f);
        assertEquals("1x1 stick", tiny.frameW + "x" + tiny.frameH + " " + tiny.base);

        // Every entry's JSON is kept, but only names outside LATER are decoded, so tool-add has an
        // entry and no sprite.
        Decoded all = ControlSprites.decodeAll(context, 1f);
        assertNotNull(all.toolbar);
        assertTrue(all.entries.has("tool-add"));
        assertFalse("later sprites wait until asked for", all.sprites.containsKey("tool-add"));
        for (String name : all.sprites.keySet()) assertFalse(name, ControlSprites.LATER.contains(name));
    }
}
