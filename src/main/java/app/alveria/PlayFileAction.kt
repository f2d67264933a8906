/*
 * Holds a launcher, a file and a resume flag, so that play(file, resume) can run later as a
 * no-argument function.
 */
package app.alveria

import java.io.File

/** Plays the given file. */
class PlayFileAction(
    private val activity: LauncherActivity,
    private val file: File,
    private val resume: Boolean,
) : () -> Unit {
    override fun invoke() {
        activity.play(file, resume)
    }
}
