/*
 * Works as a progress callback whose mode is fixed by the constructor that built it. Built with a
 * launcher, it posts each step to the UI thread as a FetchProgressStep. Built with a name, it
 * prefixes the text with "Checking <name>: " and forwards it at once.
 */
package app.alveria

class ProgressRelay private constructor(
    val id: Byte,
    val target: Any,
    val onProgress: (String, Float) -> Unit
) : (String, Float) -> Unit {

    constructor(activity: LauncherActivity, onProgress: (String, Float) -> Unit) : this(0, activity, onProgress)

    constructor(onProgress: (String, Float) -> Unit, name: String) : this(1, name, onProgress)

    override operator fun invoke(text: String, fraction: Float) {
        when (id.toInt()) {
            0 -> {
                val activity = target as LauncherActivity
                activity.runOnUiThread(FetchProgressStep(activity, text, fraction, onProgress))
            }
            else -> onProgress("Checking " + (target as String) + ": " + text, fraction)
        }
    }
}
