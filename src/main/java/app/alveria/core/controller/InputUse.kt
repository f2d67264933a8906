package app.alveria.core.controller

import android.view.InputDevice
import org.json.JSONArray
import org.json.JSONObject

/** Counts which kinds of input, and which devices, were used while playing (for the game results). */
object InputUse {
    /** The kinds of input; [key] names the count in [snapshot]. */
    enum class With(val key: String) {
        MOUSE("mouse"),
        KEYBOARD("keyboard"),
        GAMEPAD("gamepad"),
        SCREEN_CONTROLS("screenControls"),
        GAME_TOUCHES("gameTouches"),
    }

    private val counts = IntArray(With.entries.size)

    /** The names of the devices used, guarded by this object's lock. */
    @JvmField
    val used: MutableSet<String> = LinkedHashSet()

    /** The name a device is listed under. */
    @JvmStatic
    fun device(d: InputDevice): String = d.name

    /** Counts one use of [with], crediting [device] when there is one. */
    @Synchronized
    fun count(with: With, device: InputDevice?) {
        counts[with.ordinal]++
        if (device != null) used.add(device(device))
    }

    /** The counts by [With.key], and the devices under "devices". */
    @Synchronized
    fun snapshot(): JSONObject = JSONObject().also { json ->
        for (w in With.entries) json.put(w.key, counts[w.ordinal])
        json.put("devices", JSONArray(used.toList()))
    }
}
