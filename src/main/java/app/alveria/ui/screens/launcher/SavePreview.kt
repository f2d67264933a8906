/*
 * Builds a preview loader for a save; kind 0 calls Saves.preview with 3, other kinds with 2.
 */
package app.alveria.ui.screens.launcher

import app.alveria.core.saves.Saves
import java.io.File

internal class SavePreview(
    private val file: File,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> Saves.preview(file, 3)
        else -> Saves.preview(file, 2)
    }
}
