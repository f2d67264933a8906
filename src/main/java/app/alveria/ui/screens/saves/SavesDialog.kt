package app.alveria.ui.screens.saves

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.alveria.LauncherActivity
import app.alveria.core.saves.Saves
import app.alveria.core.system.Paths
import app.alveria.core.system.background
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.SelectableList
import app.alveria.ui.kit.Tone
import app.alveria.ui.kit.deleteSaveMessage
import app.alveria.ui.kit.savesBody
import app.alveria.ui.kit.showPreviewImage
import app.alveria.ui.screens.game.BoundCallbacks
import java.io.File

/**
 * All saves: a list of the save files, newest first, with the picked one's preview picture and
 * when it was saved. Play starts it, Benchmark runs the benchmark on it, and Delete removes it
 * after a confirmation.
 */
class SavesDialog(val launcher: LauncherActivity) {
    val paths = Paths(launcher)

    /** The save picked in the list, or null when there is none. */
    var file: File? = null

    /** The preview key of the picture wanted now; a picture loaded for another save is dropped. */
    var pictureOf: String? = null

    val list = SelectableList(launcher, 8, BoundCallbacks<Any?, Unit>(this, 21))
    val image = ImageView(launcher).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val picture: View = Factorio.stack(0, 12, launcher, Frame.SHALLOW) { Factorio.add(this, image, -1, 170) }
    val noPicture: TextView = Factorio.label(launcher, "No picture in this save", 13f, 0xFFC9C0B4.toInt())
    val name: TextView = Factorio.label(launcher, "", 17f, 0xFFFFE6C0.toInt(), 600)
    val saved: TextView = Factorio.label(launcher, "", 13f, 0xFFC9C0B4.toInt())
    val status: TextView = Factorio.label(launcher, "", 13f, 0xFFC9C0B4.toInt())

    val play: FButton = Factorio.button(launcher, "Play", Tone.GREEN) {
        file?.let { launcher.host.close(); launcher.play(it, false) }
    }
    val benchmark: FButton = Factorio.button(launcher, "Benchmark") {
        file?.let { BenchmarkDialog(launcher).show(it) }
    }
    val delete: FButton = Factorio.button(launcher, "Delete", Tone.RED) { file?.let(::confirmDelete) }

    /** Lists the saves and shows [file], or the newest save when it is null. */
    fun show(file: File? = null) {
        val saves = Saves.all(paths)
        for (save in saves) {
            list.addRow(save, save.nameWithoutExtension,
                Factorio.label(launcher, Factorio.savedAgo(save, true), 13f, 0xFFC9C0B4.toInt()), 1)
        }
        status.text = if (saves.isEmpty()) "No saves yet" else "${saves.size} save${if (saves.size == 1) "" else "s"}, newest first"
        val details = Factorio.column(launcher, 8)
        Factorio.add(details, picture)
        Factorio.add(details, noPicture)
        Factorio.add(details, name)
        Factorio.add(details, saved)
        for (button in listOf(play, benchmark, delete)) button.isEnabled = saves.isNotEmpty()
        Factorio.setShown(picture, false)
        Factorio.setShown(noPicture, false)
        launcher.host.show("Saves", 680, "Close", arrayOf<View>(delete, benchmark, play),
            content = savesBody(this, details))
        (file ?: saves.firstOrNull())?.let(::view)
    }

    /** Shows [file] on the right: its name, when it was saved and its preview picture. */
    fun view(file: File) {
        this.file = file
        list.select(file)
        name.text = file.nameWithoutExtension
        saved.text = "Saved " + Factorio.whenSaved(launcher, file)
        val key = Saves.previewKey(file)
        pictureOf = key
        image.setImageBitmap(null)
        background("preview", { Saves.preview(file) }, showPreviewImage(this, key))
    }

    /** Asks before deleting [file]; then lists the saves again. */
    private fun confirmDelete(file: File) {
        val host = launcher.host
        host.show("Delete ${file.nameWithoutExtension}?", 440, "Cancel",
            arrayOf<View>(Factorio.button(launcher, "Delete", Tone.RED) {
                // Closes the question and the list, then opens the list without it.
                host.close()
                host.close()
                val gone = file.delete()
                SavesDialog(launcher).apply {
                    show()
                    if (!gone) status.text = "Couldn't delete ${file.name}"
                }
            }),
            content = deleteSaveMessage(this, file))
    }
}
