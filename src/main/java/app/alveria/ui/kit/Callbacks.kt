/*
 * Each function here is a factory that captures its arguments and returns a lambda to be run
 * later. Some lambdas receive a Result from background work, some take a LinearLayout to fill with
 * views, and some report download progress. The lambdas that can run off the main thread hand UI
 * work to the UI thread with runOnUiThread or mainHandler.post. Builders compose: withHeader adds
 * a view and then calls another builder, and padButtonRows calls padButtonRow once per target.
 */
package app.alveria.ui.kit

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import app.alveria.LauncherActivity
import app.alveria.core.controller.PadTarget
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.CheckRecord
import app.alveria.core.drivers.SpeedTest
import app.alveria.core.stats.Stat
import app.alveria.core.system.Http
import app.alveria.core.system.ProgressInputStream
import app.alveria.core.system.mainHandler
import app.alveria.ui.controller.Control
import app.alveria.ui.controller.Gesture
import app.alveria.ui.controller.KeyPanels
import app.alveria.ui.screens.drivers.DriverDialog
import app.alveria.ui.screens.game.GameScreen
import app.alveria.ui.screens.launcher.ButtonsDialog
import app.alveria.ui.screens.launcher.HomeScreen
import app.alveria.ui.screens.launcher.ImportScreen
import app.alveria.ui.screens.launcher.OverlayDialog
import app.alveria.ui.screens.saves.SavesDialog

import com.termux.x11.MainActivity

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection

import org.json.JSONObject

/** Shows a loaded image on the backdrop, unless another one was asked for meanwhile. */
fun showBackdropImage(backdrop: Backdrop, key: String): (Result<Bitmap>) -> Unit = { result ->
    if (backdrop.showing as String? == key) {
        (backdrop.view as ImageView).setImageBitmap(result.getOrNull())
    }
}

/**
 * Clears the loading and fetching flags whether the fetch succeeded or failed. The error is set
 * only on failure. refresh runs before then, so the continuation sees the updated state.
 */
fun fetchFinished(activity: LauncherActivity, then: () -> Unit): (Result<*>) -> Unit = { result ->
    activity.loading = false
    activity.fetching = null
    val e = result.exceptionOrNull()
    if (e != null) {
        // A throwable without a message leaves error null.
        activity.error = e.message
    }
    activity.refresh()
    then()
}

/** Downloads a catalog entry into the given file, reporting progress as it goes. */
fun downloadEntry(entry: Catalog.Entry, onProgress: (Int) -> Unit): (File) -> Unit = { file ->
    Http.connect(entry.url) { connection: HttpURLConnection ->
        ProgressInputStream(connection.inputStream, connection.contentLengthLong, onProgress).use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output, 65536) }
        }
    }
}

/** Copies a driver bundled in the assets into the given file. */
fun copyBundledDriver(context: Context, entry: Catalog.Entry): (File) -> Unit = { file ->
    context.assets.open("drivers/${entry.id}.tar.xz").use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output, 8192) }
    }
}

/**
 * Writes the record as a nested object under key. putOpt skips null values, so gpuCompression,
 * swReadback, speed and faults are left out when absent. off is stored as a comma-joined string,
 * so ["a","b"] becomes "a,b".
 */
fun putCheckRecord(key: String, record: CheckRecord): (JSONObject) -> Unit = { json ->
    val speed = record.speed
    val faults = record.faults
    json.put(
        key,
        JSONObject()
            .put("version", record.version)
            .put("speedOnly", record.speedOnly)
            .put("off", record.off.joinToString(","))
            .put("failed", record.failed)
            .put("noOpenGL", record.noOpenGL)
            .put("wrong", record.wrong)
            .put("drewNothing", record.drewNothing)
            .put("why", record.why)
            .put("timelines", record.timelines)
            .put("openGL33", record.openGL33)
            .put("formats", record.formats)
            .put("tried", record.tried)
            .put("textures", record.textures)
            .put("cache", record.cache)
            .putOpt("gpuCompression", record.gpuCompression)
            .put("atlasMb", record.atlasMb)
            .put("atlasOf", record.atlasOf)
            .putOpt("swReadback", record.swReadback)
            .putOpt("speed", if (speed != null) SpeedTest.toJson(speed) else null)
            .put("memory", record.memoryMb)
            .put("available", record.availableMb)
            .putOpt(
                "faults",
                if (faults != null) JSONObject().put("count", faults.count).put("first", faults.first) else null,
            ),
    )
}

/**
 * Tags each percentage with the entry's name, so a single listener can tell downloads apart.
 */
fun entryProgress(onProgress: (String, Int) -> Unit, entry: Catalog.Entry): (Int) -> Unit = { percent ->
    onProgress(entry.name, percent)
}

internal fun nameSection(panels: KeyPanels, text: EditText): (LinearLayout) -> Unit = { layout ->
    val activity = panels.activity
    layout.add(label(activity, "Name", 15f, -3555148))
    layout.add(stack(0, 4, activity, Frame.SHALLOW) { add(text) })
}

/** Stores a gesture's codes, dropping the override when they match its default. */
internal fun remapGesture(panels: KeyPanels, gesture: Gesture): (IntArray) -> Unit = { codes ->
    val map = panels.padLayout.gestures
    if (codes.contentEquals(gesture.default)) {
        // Matching the default removes the override, so the map keeps only changed gestures. touch
        // runs in both branches.
        map.remove(gesture)
    } else {
        map[gesture] = codes
    }
    panels.touch()
}

/**
 * Re-showing the options after the assignment lets them reflect the new codes.
 */
internal fun setControlCodes(control: Control, panels: KeyPanels): (IntArray) -> Unit = { codes ->
    control.codes = codes
    panels.options(control)
}

/**
 * The weight of 1 makes the keyboard stack take up the layout's leftover space.
 */
internal fun keyboardSection(panels: KeyPanels, keyboard: KeyPanels.Keyboard): (LinearLayout) -> Unit = { layout ->
    layout.add(stack(0, 8, panels.activity, Frame.DEEP) { keyboard.build(this) }, weight = 1f)
}

fun withHeader(view: View, content: (LinearLayout) -> Unit): (LinearLayout) -> Unit = { layout ->
    layout.add(view)
    content(layout)
}

fun progressSection(context: Context, progress: Progress): (LinearLayout) -> Unit = { layout ->
    layout.add(row(context, 16) { progress.header(this) })
    (progress.bar.parent as? ViewGroup)?.removeView(progress.bar)
    layout.add(progress.bar, height = 14)
}

/** Lets the system handle back when the handler declines it. */
fun backHandler(onBack: () -> Boolean, activity: FullScreenActivity): OnBackPressedCallback.() -> Unit = {
    if (!onBack()) {
        // The callback is disabled before the dispatcher is invoked again, so the dispatcher does
        // not route back here and recurse. It is re-enabled afterwards so later back presses still
        // reach onBack.
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}

/**
 * The percent is converted to a fraction, so 45 becomes 0.45f. Because the update goes through
 * runOnUiThread, it can be reported from the download thread.
 */
fun downloadProgress(dialog: DriverDialog, name: String): (Int) -> Unit = { percent ->
    val status = "Downloading $name"
    dialog.launcher.runOnUiThread { dialog.showProgress(status, percent / 100f) }
}

/**
 * Posting to mainHandler lets this run from any thread.
 */
fun keyboardToggle(screen: GameScreen, activity: MainActivity): (Boolean) -> Unit = { show ->
    mainHandler.post { screen.showKeyboard(activity, show) }
}

/** Lays out one column per target, padded with empty columns to four. */
fun padButtonRows(targets: List<PadTarget>, dialog: ButtonsDialog): (LinearLayout) -> Unit = { layout ->
    val launcher = dialog.launcher
    for (target in targets) {
        // A width of 0 with a weight of 1 gives every column an equal share of the row.
        layout.add(row(launcher, 16, padButtonRow(dialog, target)), width = 0, weight = 1f, right = 8)
    }
    repeat(4 - targets.size) {
        // With 3 targets, one empty column is added. With 4 or more, repeat gets zero or a
        // negative count and adds nothing.
        layout.add(LinearLayout(launcher), width = 0, weight = 1f, right = 8)
    }
}

/**
 * The button starts with empty text and is stored in dialog.cells under its target. Tapping it
 * calls dialog.pick with that target.
 */
fun padButtonRow(dialog: ButtonsDialog, target: PadTarget): (LinearLayout) -> Unit = { layout ->
    val launcher = dialog.launcher
    layout.add(label(launcher, target.title, 15f, weight = 600), width = 52)
    val view = button(launcher, "", size = 13f) { dialog.pick(target) }
    view.maxLines = 1
    dialog.cells[target] = view
    layout.add(view, width = 0, height = 34, weight = 1f)
}

/**
 * The name gets all the leftover width and ends in an ellipsis if it is too long. The short
 * saved-time label keeps its natural width on the right.
 */
fun saveSummary(screen: HomeScreen, file: File): (LinearLayout) -> Unit = { layout ->
    val launcher = screen.launcher
    val view = label(launcher, file.nameWithoutExtension, 14f)
    view.maxLines = 1
    view.ellipsize = TextUtils.TruncateAt.END
    layout.add(view, width = 0, weight = 1f)
    layout.add(label(launcher, whenSavedShort(launcher, file), 13f, -6055023), left = 8)
}

/**
 * A failure is logged and passes its message to onDone, or a fallback text when the message is
 * null. On success onDone gets null.
 */
fun importFinished(onDone: (String?) -> Unit, screen: ImportScreen): (Result<*>) -> Unit = { result ->
    val e = result.exceptionOrNull()
    if (e != null) {
        Log.w("AlveRia", "The import failed", e)
        onDone(e.message ?: "The import failed.")
    } else {
        Factorio.read = false
        screen.show(100)
        // onDone(null) runs 2.5 seconds after the screen shows 100.
        screen.view.postDelayed({ onDone(null) }, 2500L)
    }
}

/**
 * Adds one row per stat in list order. dialog.statRow fills each row.
 */
fun statRows(stats: List<Stat>, dialog: OverlayDialog): (LinearLayout) -> Unit = { layout ->
    for (stat in stats) {
        layout.add(row(dialog.launcher, 16) { dialog.statRow(this, stat) })
    }
}

/**
 * The progress view goes on top, with below placed 8dp beneath it.
 */
fun progressBody(progress: Progress, below: LinearLayout): (LinearLayout) -> Unit = { layout ->
    layout.add(progress.view)
    layout.add(below, top = 8)
}

/** Shows a loaded preview, unless another row was picked meanwhile; the placeholder shows when there is none. */
fun showPreviewImage(dialog: SavesDialog, key: String): (Result<Bitmap?>) -> Unit = { result ->
    if (dialog.pictureOf == key) {
        val bitmap = result.getOrNull()
        dialog.image.setImageBitmap(bitmap)
        dialog.picture.setShown(bitmap != null)
        dialog.noPicture.setShown(bitmap == null)
    }
}

/**
 * The list is given width 320 and the details 300, with the status view added after them.
 */
fun savesBody(dialog: SavesDialog, details: LinearLayout): (LinearLayout) -> Unit = { layout ->
    Factorio.listAndDetails(layout, dialog.list, 320, details, 300)
    layout.add(dialog.status)
}

/**
 * The body names when the save was made and warns that deleting it cannot be undone.
 */
fun deleteSaveMessage(dialog: SavesDialog, file: File): (LinearLayout) -> Unit = { layout ->
    Factorio.message(
        layout,
        "Saved " + Factorio.whenSaved(dialog.launcher, file),
        "It's gone for good, unless it was exported first.",
    )
}
