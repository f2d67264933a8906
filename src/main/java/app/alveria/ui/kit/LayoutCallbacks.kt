/*
 * Packs many one-argument callbacks into one class. classId picks the branch, and first and second
 * hold the values that branch needs; they and arg are cast to its types, so a mismatched pairing
 * throws ClassCastException. Branches 0, 6, 9, 10, 13, 14, 16 and 18 fill a LinearLayout. 1, 12,
 * 15, 17 and the fallback apply a finished result to a screen. 3 and 11 forward a number, 2 and 4
 * test a text line, and 5 saves a download to a file. Branch 13 builds branch-14 instances for its
 * rows, and any id other than 0 to 18 lands in the saves-dialog branch.
 */
package app.alveria.ui.kit

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.`ComponentDialog$$ExternalSyntheticLambda1`
import androidx.emoji2.text.MetadataRepo
import app.alveria.LauncherActivity
import app.alveria.core.controller.PadTarget
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.Elf
import app.alveria.core.stats.Stat
import app.alveria.core.system.ProgressInputStream
import app.alveria.ui.controller.Control
import app.alveria.ui.controller.Gesture
import app.alveria.ui.controller.KeyPanels
import app.alveria.ui.controller.KeyPanelsLambda24
import app.alveria.ui.screens.game.GameBorder
import app.alveria.ui.screens.launcher.ButtonsDialog
import app.alveria.ui.screens.launcher.ImportScreen
import app.alveria.ui.screens.launcher.OverlayDialog
import app.alveria.ui.screens.launcher.OverlayDialogLambda2
import app.alveria.ui.screens.launcher.SaveCard
import app.alveria.ui.screens.saves.SavesDialog
import app.alveria.ui.stage.StageCallbacks
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.Arrays
import kotlin.`add$default`
import kotlin.`button$default`
import kotlin.`label$default`
import kotlin.`stack$default`
import kotlin.read
import kotlin.row
import kotlin.setShown
import kotlin.text.`Regex$$ExternalSyntheticLambda0`

// The last argument of each `$default` call marks the parameters left at their defaults.
@Suppress("UNCHECKED_CAST")
class LayoutCallbacks(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val classId: Byte
) : Function1<Any?, Any?> {

    /**
     * Fixes classId at 5, so the download branch reads first as the destination file and second as
     * the progress callback.
     */
    constructor(file: File, function: (Int) -> Unit) : this(file, function, 5.toByte())

    override fun invoke(arg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val indent = first as View
                val add = second as (LinearLayout) -> Any?
                val layout = arg as LinearLayout
                // The indent view is added before the callback runs, so it always comes first in
                // the layout, ahead of whatever the callback appends.
                `add$default`(layout, indent, 0, 0, 0, 0, 0, 510)
                add(layout)
                return Unit
            }
            1 -> {
                val launcher = first as LauncherActivity
                val finish = second as () -> Any?
                val job = arg as Result<Result<Any?>>
                // The loading flags are cleared before refresh, so the refreshed launcher shows
                // the finished state even when the job failed.
                launcher.loading = false
                launcher.fetching = null
                // getOrThrow rethrows a failure of the outer result. Only a failure carried inside
                // the inner result becomes the launcher's error text.
                val error = job.getOrThrow().exceptionOrNull()
                if (error != null) {
                    launcher.error = error.message
                }
                launcher.refresh()
                finish()
                return Unit
            }
            2 -> {
                val arm64 = first as (String) -> Any?
                val x86 = second as (String) -> Any?
                val line = arg as String
                // The x86 test runs only when the arm64 test returns false. Both must return a
                // Boolean, or the cast throws.
                return arm64(line) as Boolean || x86(line) as Boolean
            }
            3 -> {
                val log = first as (String, Int) -> Any?
                val entry = second as Catalog.Entry
                val number = arg as Int
                log(entry.name, number)
                return Unit
            }
            4 -> {
                val context = first as Context
                val architecture = second as List<Any?>
                val line = arg as String
                // Only an explicit false from passed satisfies the first test. Otherwise the line
                // passes only if its Elf outcome appears in the architecture list.
                return DriverCheck.passed(context, line) == false
                        || architecture.contains(Elf.outcome(context, line))
            }
            5 -> {
                val onProgress = second as (Int) -> Unit
                val write = first as File
                val connection = arg as HttpURLConnection
                // contentLengthLong is -1 when the server sends no length, and that value reaches
                // ProgressInputStream unchanged.
                val progress =
                    ProgressInputStream(connection.inputStream, connection.contentLengthLong, onProgress)
                // Both streams are closed by use even if the copy throws. The branch returns
                // copyTo's Long count of bytes written, copied in 64 KiB chunks.
                return progress.use { input ->
                    FileOutputStream(write).use { out ->
                        input.copyTo(out, 65536)
                    }
                }
            }
            6 -> {
                val panels = first as KeyPanels
                val name = second as EditText
                val layout = arg as LinearLayout
                val root: Activity = panels.activity
                // Builds a "Name" label, then a stack whose contents KeyPanelsLambda24 builds
                // around the given name field.
                `add$default`(layout, `label$default`(root, "Name", 15.0f, -3555148, 0, 16), 0, 0, 0, 0, 0, 254)
                `add$default`(
                    layout,
                    `stack$default`(4, 8, root, Frame.SHALLOW, KeyPanelsLambda24(name, 0.toByte())),
                    0, 0, 0, 0, 0, 510
                )
                return Unit
            }
            7 -> {
                val control = first as Control
                val keys = second as KeyPanels
                val codes = arg as IntArray
                // The codes are stored before options runs, so the rebuilt options panel already
                // shows the new codes.
                control.setCodes(codes)
                keys.options(control)
                return Unit
            }
            8 -> {
                val panels = first as KeyPanels
                val gesture = second as Gesture
                val codes = arg as IntArray
                val action = panels.keys
                val actions = action.gestures
                // A choice equal to the gesture's default removes its entry instead of storing it,
                // so the map holds only gestures that differ from their defaults; touch then runs
                // in both cases.
                val equal = Arrays.equals(codes, gesture.default)
                val map = actions.map as HashMap<Any?, Any?>
                if (equal) {
                    map.remove(gesture)
                } else {
                    map[gesture] = codes
                }
                panels.touch()
                return Unit
            }
            9 -> {
                val panels = first as KeyPanels
                val keyboard = second as KeyPanels.Keyboard
                val layout = arg as LinearLayout
                `add$default`(
                    layout,
                    `stack$default`(8, 8, panels.activity, Frame.DEEP, StageCallbacks(keyboard, 7.toByte())),
                    0, 0, 0, 0, 0, 510
                )
                return Unit
            }
            10 -> {
                val context = first as Context
                val play = second as MetadataRepo
                val layout = arg as LinearLayout
                `add$default`(layout, row(context, 16, StageCallbacks(play, 10.toByte())), 0, 0, 0, 0, 0, 510)
                `add$default`(layout, play.mRootNode as BarView, 0, 14, 0, 0, 0, 506)
                return Unit
            }
            11 -> {
                val dialog = first as (String, Float) -> Any?
                val driver = second as String
                val percent = arg as Int
                // The 0 to 100 percent becomes a fraction, so 45 for driver "x" shows "Downloading
                // x" at 0.45.
                dialog("Downloading " + driver, percent / 100.0f)
                return Unit
            }
            12 -> {
                val border = first as GameBorder
                val titled = second as String
                val result = arg as Result<Bitmap?>
                // A load that finishes after the border has switched to another title is dropped.
                // A failed load sets a null bitmap and clears the backdrop.
                if (border.showing == titled) {
                    val backdrop = border.backdrop
                    backdrop.setImageBitmap(result.getOrNull())
                }
                return Unit
            }
            13 -> {
                val targets = first as List<PadTarget>
                val dialog = second as ButtonsDialog
                val launcher = dialog.launcher
                val layout = arg as LinearLayout
                for (target in targets) {
                    `add$default`(
                        layout,
                        row(launcher, 16, LayoutCallbacks(dialog, target, 14.toByte())),
                        0, 0, 0, 0, 8, 364
                    )
                }
                // Fill up with empty rows so there are always four
                val missing = 4 - targets.size
                // With five targets, missing is -1 and the range is empty, so no filler is added
                // and five rows remain.
                for (i in 0 until missing) {
                    `add$default`(layout, LinearLayout(launcher), 0, 0, 0, 0, 8, 364)
                }
                return Unit
            }
            14 -> {
                val dialog = first as ButtonsDialog
                val target = second as PadTarget
                val layout = arg as LinearLayout
                val launcher = dialog.launcher
                `add$default`(layout, `label$default`(launcher, target.title, 15.0f, 0, 600, 8), 52, 0, 0, 0, 0, 508)
                val title = `button$default`(
                    launcher, "", null, null, 13.0f,
                    `Regex$$ExternalSyntheticLambda0`(dialog, target, 14.toByte()), 12
                )
                // The button starts with empty text. Storing it in dialog.cells under its target
                // lets other code reach it by that target.
                title.maxLines = 1
                dialog.cells[target] = title
                `add$default`(layout, title, 0, 34, 0, 0, 0, 488)
                return Unit
            }
            15 -> {
                val fail = first as (String) -> Any?
                val imports = second as ImportScreen
                val result = arg as Result<Any?>
                // A failure logs the throwable and passes its message to fail, with a fixed
                // fallback text when the message is null.
                val error = result.exceptionOrNull()
                if (error != null) {
                    Log.w("AlveRia", "The import failed", error)
                    val message = error.message
                    fail(message ?: "The import failed.")
                } else {
                    // On success the top-level read flag is cleared and the screen shows 100. A
                    // callback built from fail is then posted to run 2500 ms later on the view.
                    read = false
                    imports.show(100)
                    imports.view.postDelayed(`ComponentDialog$$ExternalSyntheticLambda1`(fail, 7.toByte()), 2500L)
                }
                return Unit
            }
            16 -> {
                val stats = first as List<Stat>
                val dialog = second as OverlayDialog
                val layout = arg as LinearLayout
                // Adds one row per stat, in list order, each built around that stat and the
                // dialog.
                for (stat in stats) {
                    `add$default`(
                        layout,
                        row(dialog.launcher, 16, OverlayDialogLambda2(dialog, stat, 1.toByte())),
                        0, 0, 0, 0, 0, 510
                    )
                }
                return Unit
            }
            17 -> {
                val save = first as SaveCard
                val filename = second as String
                val result = arg as Result<Bitmap?>
                // Applied only if the card still shows this filename. A null bitmap, from a failed
                // or empty load, also hides the frame.
                if (save.previewOf == filename) {
                    val bitmap = result.getOrNull()
                    save.image.setImageBitmap(bitmap)
                    setShown(save.frame, bitmap != null)
                }
                return Unit
            }
            18 -> {
                val play = first as MetadataRepo
                val row = second as LinearLayout
                val layout = arg as LinearLayout
                // Adds the layout held in play first, then the given row below it.
                `add$default`(layout, play.mTypeface as LinearLayout, 0, 0, 0, 0, 0, 510)
                `add$default`(layout, row, 0, 0, 0, 8, 0, 446)
                return Unit
            }
            else -> {
                val dialog = first as SavesDialog
                val pictureOf = second as String
                val result = arg as Result<Bitmap?>
                // The result is dropped if the dialog has moved on to another picture. Otherwise
                // picture and noPicture get opposite visibility, so exactly one shows.
                if (dialog.pictureOf == pictureOf) {
                    val preview = result.getOrNull()
                    dialog.image.setImageBitmap(preview)
                    setShown(dialog.picture, preview != null)
                    setShown(dialog.noPicture, preview == null)
                }
                return Unit
            }
        }
    }
}
