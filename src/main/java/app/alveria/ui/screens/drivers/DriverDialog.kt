/*
 * Shows the graphics driver dialog and carries out the user's choices on the driver in view. show
 * opens the dialog and calls listDrivers, which rebuilds the grouped rows and then calls view.
 * view sets the details pane and decides what Use, Remove and Check say and whether they can be
 * pressed. The Use and Check buttons call working to lock themselves, send their job to
 * background, and finish by calling listDrivers again, which re-runs view and so restores the
 * buttons. The mutable viewing id is the state all of these share.
 */
package app.alveria.ui.screens.drivers

import android.graphics.Color
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import app.alveria.LauncherActivity
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverImport
import app.alveria.core.drivers.DriverRecords
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Gpu
import app.alveria.core.drivers.Route
import app.alveria.core.game.Session
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.background
import app.alveria.core.system.displayName
import app.alveria.core.system.sha256
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.ButtonDrawable
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Progress
import app.alveria.ui.kit.SelectableList
import app.alveria.ui.kit.Tone
import app.alveria.ui.kit.downloadProgress
import dev.alveria.R
import org.json.JSONObject
import java.io.File
import java.util.Objects

/**
 * The graphics driver dialog: lists the drivers in groups and uses, checks, imports or removes
 * the one being viewed.
 */
class DriverDialog(val launcher: LauncherActivity) {
    val host = launcher.host

    val paths = Paths(launcher)

    /**
     * view is handed to the list as its callback, and rows are added under driver ids, so picking
     * a row re-runs view with that row's id.
     */
    val list = SelectableList(launcher, 11) { view(it as String) }
    val details = DriverDetails(this)
    /**
     * Empty until show or listDrivers sets it; listDrivers swaps any id missing from Drivers.all
     * for the chosen one.
     */
    var viewing = ""

    val useButton = Factorio.button(launcher, "Use", Tone.GREEN) {
        val id = viewing
        val pending = Drivers.pending(launcher, id)
        // Only a driver that is not here yet needs a download.
        val entry = if (DriverImport.downloaded(paths, id) == null) pending else null
        // A missing driver with downloads off only gets a message: nothing is locked, downloaded
        // or chosen.
        if (entry != null && !Drivers.downloads(launcher)) {
            Factorio.say(status, "Driver downloads are off: turn them on above.", true)
        } else {
            val name = Drivers.name(launcher, id)
            // working turns Use and Check off; the listDrivers call in the completion block turns
            // them back on through view.
            working((if (entry != null) "Downloading " else "Checking ").plus(name))
            // Download if we need to, then check the driver before it is chosen.
            background(
                "driver-use",
                {
                    // The download runs before the check, so if it throws, the check is skipped
                    // and the failure branch reports the exception's message.
                    if (entry != null) Drivers.download(launcher, entry, downloadProgress(this, name))
                    Drivers.check(launcher, id, ::report).also {
                        if (it.passed == false) error(it.brief + ". Logs has the details.")
                    }
                },
                { result ->
                    Factorio.setShown(downloading.view, false)
                    result.fold(
                        onSuccess = {
                            Drivers.choose(launcher, id)
                            Factorio.say(
                                status,
                                "$name is chosen. The game uses it when Factorio next starts.",
                                false,
                            )
                        },
                        onFailure = {
                            Factorio.say(status, it.message ?: "That didn't work. See Logs.", true)
                        },
                    )
                    // Runs on success and on failure alike, so the label and enabled state of Use
                    // are always worked out again from the new choice.
                    listDrivers()
                },
            )
        }
    }

    val removeButton = Factorio.button(launcher, "Remove") {
        val id = viewing
        // Clears the choice before the folder goes, so the chosen id never names a deleted driver.
        if (id == Drivers.chosen(launcher)) Drivers.choose(launcher, null)
        DriverImport.folder(Paths(launcher), id).deleteRecursively()
        // Dropping the cached listing under its lock makes the next listing read the folders
        // again.
        synchronized(DriverImport.listingLock) {
            DriverImport.listing = null
        }
        // Forget what was recorded about it too, or the row tells a lie.
        val records = DriverRecords(launcher)
        for (key in DriverRecords.BY_DRIVER) {
            // The lock spans the whole read, remove and write for each key, so two writers to the
            // same record can't lose each other's edits.
            synchronized(DriverRecords.LOCK) {
                val editor = records.prefs.edit()
                val json = records.read(key)
                json.remove(id)
                editor.putString(key, json.toString())
                editor.apply()
            }
        }
        // Blanking viewing lets listDrivers fall back to the chosen driver.
        viewing = ""
        listDrivers()
    }

    val checkButton = Factorio.button(launcher, "Check") {
        val id = viewing
        working("Checking ${Drivers.name(launcher, id)}")
        background(
            "driver-check",
            { Drivers.check(launcher, id, ::report) },
            { result ->
                Factorio.setShown(downloading.view, false)
                // The message is red when the check threw or returned passed == false; a check
                // that ran and passed shows its brief text as a normal message.
                Factorio.say(
                    status,
                    result.fold(
                        { it.brief + ". Logs has the details." },
                        { it.message ?: "The check didn't run. See Logs." },
                    ),
                    result.isFailure || result.getOrNull()?.passed == false,
                )
                listDrivers()
            },
        )
    }

    /** Puts a driver the catalog does not carry on this phone, from a file the user picks. */
    val importButton: FButton = Factorio.button(launcher, "Import") {
        // The callback is set again on every tap and replaces any earlier one. It must be in place
        // before the picker is launched below.
        launcher.onPicked = { uris ->
            if (host.isOpen) {
                val uri = uris.first()
                // Keep Import and Remove off until this import is done.
                removeButton.isEnabled = false
                importButton.isEnabled = false
                Factorio.say(status, "Checking the driver…", false)
                background(
                    "driver",
                    { importDriverWork(launcher, uri) },
                    { result ->
                        importButton.isEnabled = true
                        removeButton.isEnabled = true
                        Factorio.say(
                            status,
                            result.fold(
                                { "Added ${it.name}." },
                                { it.message ?: "That didn't work. See Logs." },
                            ),
                            result.isFailure,
                        )
                        // A good import becomes both the viewed and the chosen driver. A failed
                        // one just redraws the list so the rows match what is on disk.
                        result.onSuccess { imported ->
                            viewing = imported.id
                            Drivers.choose(launcher, imported.id)
                            listDrivers()
                        }
                        if (result.exceptionOrNull() != null) {
                            listDrivers()
                        }
                    },
                )
            }
        }
        launcher.filesPicker.launch(
            LauncherActivity.openDocument(emptyList(), multiple = false),
        )
    }

    val status = Factorio.label(launcher, "Applies when Factorio next starts.", 14f, 0xFFC9C0B4.toInt()).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    val downloading = Progress(launcher)

    /** Rebuilds the grouped list and shows the driver being viewed. */
    fun listDrivers() {
        val chosen = Drivers.chosen(launcher)
        val all = Drivers.all(launcher)
        if (all.none { it.id == viewing }) viewing = chosen

        list.view.removeAllViews()
        (list.rows as MutableMap<*, *>).clear()

        // The offer row sits above every group only while downloads are off.
        if (!Drivers.downloads(launcher)) {
            val offer = Factorio.row(launcher, 16) {
                val layout = this
                val note = Factorio.withNote(
                    "Downloads are off",
                    "More drivers from GitHub, outside F-Droid's checks",
                    0xFF2A2A2A.toInt(), 12, "\n",
                )
                Factorio.add(
                    layout,
                    Factorio.label(launcher, note, 15f, Color.BLACK, 600),
                    width = 0, height = ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // lateinit lets the click block refer to its own button. The button switches
                // itself off to stop a second tap, and the rebuild that follows leaves the offer
                // out.
                lateinit var turnOn: FButton
                turnOn = Factorio.button(launcher, "Turn on", Tone.GREEN, Arrow.RIGHT, 15f) {
                    turnOn.isEnabled = false
                    Drivers.setDownloads(launcher, true)
                    listDrivers()
                }
                Factorio.add(layout, turnOn, height = 38, top = 8)
            }
            offer.background = ButtonDrawable(launcher)
            Factorio.pad(offer, 12, list.rowPadding.toInt())
            Factorio.add(list.view, offer)
        }

        // A driver can land in more than one group: an imported driver that fits this GPU shows
        // under both "For your GPU" and "Imported". Empty groups get no heading.
        val groups = listOf(
            "For your GPU" to all.filter { driver ->
                driver.entry?.let {
                    // A driver with no catalog entry gives null here, and null == true is false,
                    // so it stays out of this group.
                    Catalog.fits(it.gpus, it.androidMin, Gpu.name, Catalog.android)
                } == true
            },
            "To try" to all.filter { Drivers.toTry(it) },
            "For any GPU" to all.filter { Route.of(it.id, it.entry).anyGpu },
            "Imported" to all.filter { it.origin == Drivers.Origin.IMPORTED },
        ).filter { it.second.isNotEmpty() }
        for ((title, shown) in groups) {
            Factorio.add(
                list.view,
                Factorio.label(launcher, title, 14f, 0xFFC9C0B4.toInt(), 600),
                top = 4, bottom = 4,
            )
            // Rows are sorted by name within each group only. Groups keep the order of the list
            // above.
            for (driver in shown.sortedWith(compareBy { it.name })) {
                val badge = Factorio.label(launcher, "", 12f, weight = 600)
                Factorio.pad(badge, 6, 2)
                val state = Factorio.of(launcher, paths, driver, chosen)
                val name = driver.name
                badge.text = state.text as String
                badge.setBackgroundColor(state.face)
                badge.setTextColor(state.ink)
                // Name on the first line, version below it in the regular face.
                val text = SpannableStringBuilder(
                    Factorio.withNote(name, Drivers.version(launcher, driver), 0xFF2A2A2A.toInt(), 12, "\n"),
                )
                val font = launcher.resources.getFont(R.font.titillium_web_regular)
                // The span starts one character past the name, past the "\n" separator, and runs
                // to the end. For the name "Turnip" (6 characters), the version text starts at
                // index 7.
                text.setSpan(
                    TypefaceSpan(Objects.requireNonNull(font)),
                    name.length + 1,
                    text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                list.addRow(driver.id, text, badge, 2)
            }
        }
        // view runs after the rows exist, so the selection lands on a rebuilt row.
        view(viewing)
    }

    fun show() {
        // The status line is shown only while a game runs.
        Factorio.setShown(status, Session.inGame)
        // Every opening starts on the driver in use, whatever was viewed last time.
        viewing = Drivers.chosen(launcher)

        val title = Factorio.withNote(
            "Graphics driver",
            arrayOf(Gpu.name, "Android ${Catalog.android}").filterNotNull().joinToString(" · "),
            0xFFA39B91.toInt(), 15, "   ",
        )
        // The buttons appear in this array's order. Tapping the title calls toggleTestDrivers.
        host.show(
            title, 880, "Close",
            arrayOf<View>(importButton, removeButton, checkButton, useButton),
            onTitleTap = ::toggleTestDrivers,
        ) { layout ->
            Factorio.listAndDetails(layout, list, 340, details.view, 330)
            Factorio.add(layout, status)
            Factorio.add(layout, downloading.view)
        }
        // Progress stays hidden until working shows it.
        Factorio.setShown(downloading.view, false)

        listDrivers()
    }

    fun view(id: String) {
        viewing = id
        list.select(id)
        // For an unknown id the row is still selected, but the details and buttons keep their old
        // state.
        val driver = Drivers.find(launcher, id) ?: return
        val isChosen = id == Drivers.chosen(launcher)
        val have = Factorio.isDownloaded(paths, driver)
        details.show(driver)
        // Example: a driver that is neither chosen nor downloaded reads "Try" when Drivers.toTry
        // is true for it and "Download" otherwise. A chosen one reads "In use" whether or not it
        // is downloaded.
        useButton.text = when {
            isChosen -> "In use"
            !have -> if (Drivers.toTry(driver)) "Try" else "Download"
            else -> "Use"
        }
        // The label can read "Try" or "Download" while the button stays off, because it only works
        // for a driver that is not chosen and that Drivers.fits accepts.
        useButton.isEnabled = !isChosen && Drivers.fits(driver)
        // Drivers that come with the app, and drivers that are not on the phone, have no Remove.
        Factorio.setShown(removeButton, driver.origin != Drivers.Origin.APP && have)
        // Offered only for a downloaded driver whose route can be checked.
        Factorio.setShown(
            checkButton,
            have && Route.of(paths, id).let { it.checked || it == Route.MOBILEGLUES },
        )
        // Check stays visible during a game but can't be pressed.
        checkButton.isEnabled = !Session.inGame
    }

    /** Shows a message on the status line, in red when it tells of an error. */
    fun say(text: String, error: Boolean) = Factorio.say(status, text, error)

    /** The badge a driver's row carries: its state against the chosen one. */
    fun state(driver: Drivers.Driver, chosen: String): DriverState = Factorio.of(launcher, paths, driver, chosen)

    /** Shows how far the work under way has got. */
    fun showProgress(text: String, fraction: Float) {
        downloading.show(text, fraction)
        Factorio.setShown(downloading.view, true)
    }

    /** Progress from the work thread, shown on the main thread. */
    private fun report(text: String, fraction: Float) = launcher.runOnUiThread { showProgress(text, fraction) }

    /** After a driver's settings changed: the chosen driver's change applies at the next start. */
    fun showRunning(driver: Drivers.Driver, chosen: Boolean) {
        if (chosen) say("${driver.name}: applies when Factorio next starts.", false)
    }

    /** Shows or hides the test drivers, and says which. */
    fun toggleTestDrivers() {
        // The flag is flipped on a Settings object built from the dialog's launcher. The list is
        // then rebuilt so that it reflects the new value, and the status text reports the value.
        val settings = Settings(launcher)
        settings.testDrivers = !settings.testDrivers
        listDrivers()
        say(if (settings.testDrivers) "Test drivers shown." else "Test drivers hidden.", false)
    }

    /**
     * Keeps the driver file behind [uri] as an imported driver, named after the kind of driver
     * its library is, and gives it back. Blocking.
     */
    fun importDriverWork(launcher: LauncherActivity, uri: Uri): Drivers.Driver {
        val file = uri.displayName(launcher) ?: uri.lastPathSegment.orEmpty()
        val archive = File(launcher.cacheDir, "driver-import")
        try {
            launcher.contentResolver.openInputStream(uri)!!.use { input ->
                archive.outputStream().use { input.copyTo(it) }
            }
            // The same file imported again lands in the same folder.
            val id = "imported-" + archive.sha256().take(12)
            DriverImport.staged(paths) { staging ->
                val unpacked = archive.inputStream().buffered().use { DriverImport.unpack(it, staging, file) }
                val library = unpacked.library ?: error("$file holds no driver library")
                val kind = DriverImport.KIND_PATTERN.find(library.name)?.groupValues?.get(1)
                val name = DriverImport.KIND_NAMES[kind] ?: kind ?: library.name
                DriverImport.keep(
                    id, JSONObject().put("name", name).put("file", file),
                    unpacked.libraries, library, unpacked.icd, paths,
                )
            }
            return Drivers.find(launcher, id) ?: error("$file didn't keep")
        } finally {
            archive.delete()
        }
    }

    /** Work is under way: turn Use and Check off and show progress in place of the status line. */
    fun working(text: String) {
        // Import and Remove stay as they are, so only Use and Check are locked during a download
        // or check.
        useButton.isEnabled = false; checkButton.isEnabled = false
        Factorio.setShown(status, false)
        downloading.show(text, 0f)
        Factorio.setShown(downloading.view, true)
    }
}
