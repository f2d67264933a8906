/*
 * Copies the parsed controls into the target list, then walks the placement map and overwrites
 * each control's settings from the JSON objects and maps, using its id as the key and falling back
 * to the control's own defaults. Controls are changed in place, so every map and set must be
 * filled before invoke runs. Any throwable, including checked JSON exceptions, leaves unchecked
 * through rethrow.
 */
package app.alveria.ui.controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt__MutableCollectionsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Adds the parsed controls to the target list and applies the per-control settings read from a
 * layout file: visibility, latch, long press, drawer, key codes, size, shown sprite and placement.
 */
public final class LayoutApplier implements Function0 {
    public final List target;
    public final ArrayList items;
    public final LinkedHashMap placements;
    public final Set hiddenIds;
    public final Set shownIds;
    public final JSONObject latches;
    public final JSONObject longPresses;
    public final JSONObject drawers;
    public final LinkedHashMap codes;
    public final JSONObject units;
    public final JSONObject shows;

    public LayoutApplier(List target, ArrayList items, LinkedHashMap placements, Set hiddenIds, Set shownIds, JSONObject latches, JSONObject longPresses, JSONObject drawers, LinkedHashMap codes, JSONObject units, JSONObject shows) {
        this.target = target;
        this.items = items;
        this.placements = placements;
        this.hiddenIds = hiddenIds;
        this.shownIds = shownIds;
        this.latches = latches;
        this.longPresses = longPresses;
        this.drawers = drawers;
        this.codes = codes;
        this.units = units;
        this.shows = shows;
    }

    @Override
    public final Object invoke() {
        try {
            CollectionsKt__MutableCollectionsKt.addAll(this.target, this.items);
            for (Map.Entry entry : (Set<Map.Entry>) this.placements.entrySet()) {
                Control control = (Control) entry.getKey();
                float[] placement = (float[]) entry.getValue();
                String id = control.id;
                // Hidden takes priority over shown: an id in both sets ends up hidden, and an id
                // in neither keeps defaultShown.
                control.shown = this.hiddenIds.contains(id) ? false : this.shownIds.contains(id) ? true : control.defaultShown;
                boolean defaultLatch = control.defaultLatch;
                control.latch = this.latches.optBoolean(id, defaultLatch);
                // Unlike latch, a missing id resets the long press to 0 rather than keeping an
                // earlier value.
                control.longPressMs = this.longPresses.optInt(id, 0);
                boolean has = this.drawers.has(id);
                String drawer = control.defaultDrawer;
                if (has) {
                    String string = this.drawers.getString(id);
                    // An empty string clears the drawer to null, while a missing key keeps
                    // defaultDrawer, so "" and absence mean different things.
                    drawer = string.length() == 0 ? null : string;
                }
                control.drawer = drawer;
                // This map is keyed by the Control object itself, not by its id string.
                int[] keyCodes = (int[]) this.codes.get(control);
                if (keyCodes != null) {
                    control.setCodes(keyCodes);
                }
                if (this.units.has(id)) {
                    control.units = (float) this.units.getDouble(id);
                }
                if (this.shows.has(id)) {
                    String string2 = this.shows.getString(id);
                    control.shows = string2.length() == 0 ? null : string2;
                }
                // The array is read as x, y, scale; a null entry leaves the control's position and
                // scale as they were.
                if (placement != null) {
                    control.x = placement[0];
                    control.y = placement[1];
                    control.scale = placement[2];
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable unsafeFlow) {
            throw rethrow(unsafeFlow);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause. The method
     * never returns, and its return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
