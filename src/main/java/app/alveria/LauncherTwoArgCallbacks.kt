/*
 * Implements a two-argument function whose untyped arguments are cast by kind. Kind 0 sends a
 * progress step to the UI thread through FetchProgressStep, kind 1 finds a texture way's
 * environment, and kind 2 adds a label to a progress message. The secondary constructor builds
 * kind 2 only.
 */
package app.alveria

import app.alveria.core.drivers.Route
import app.alveria.core.system.Paths

/**
 * Kind 0 shows a progress step on the UI thread and passes it on, kind 1 looks
 * up the environment of a route's saved texture way, kind 2 reports a check.
 */
class LauncherTwoArgCallbacks(
    private val owner: Any,
    private val payload: Any,
    private val kind: Byte,
) : (Any?, Any?) -> Any {
    /**
     * This stores note in owner and onProgress in payload, the reverse of their parameter order,
     * so the else branch reads them back from those fields.
     */
    constructor(onProgress: (String, Float) -> Unit, note: String) : this(note, onProgress, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any {
        when (kind.toInt()) {
            0 -> {
                val activity = owner as LauncherActivity
                val onProgress = payload as (String, Float) -> Unit
                val text = first as String
                val fraction = second as Float
                // Runs later on the UI thread, and the invoke returns Unit at once without waiting
                // for it.
                activity.runOnUiThread(FetchProgressStep(activity, text, fraction, onProgress))
                return Unit
            }
            1 -> {
                val paths = owner as Paths
                val id = payload as String
                val saved = first as String
                val variables = second as Map<String, String>
                // The route is built from paths and id with a null third argument, and its texture
                // ways are listed for the given variables. The first way whose saved value equals
                // the first argument is chosen.
                val way = Route.of(paths, id, null).textureWays(paths, variables)
                    .firstOrNull { it.saved == saved }
                // When no way matches, an empty map is returned rather than null.
                return way?.environment ?: emptyMap<String, String>()
            }
            else -> {
                val onProgress = payload as (String, Float) -> Unit
                val note = owner as String
                val name = first as String
                val fraction = second as Float
                // A note of "drivers", a name of "a.so" and a fraction of 0.5 give "Checking
                // drivers: a.so" at 0.5.
                onProgress("Checking $note: $name", fraction)
                return Unit
            }
        }
    }
}
