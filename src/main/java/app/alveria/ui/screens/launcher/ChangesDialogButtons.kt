package app.alveria.ui.screens.launcher

import androidx.core.content.edit

import app.alveria.core.drivers.Drivers
import app.alveria.core.system.Http
import app.alveria.core.system.Settings

/**
 * Only closes the host. The changed settings stay as they are.
 */
internal fun ChangesDialog.closeAction(): () -> Unit = {
    launcher.host.close()
}

/** Puts back the driver and sprite quality from before the change and forgets the saved change. */
internal fun ChangesDialog.revertAction(): () -> Unit = {
    val choice = change.before
    val was = Drivers.chosen(launcher)
    val driver = choice.driver
    if (was != driver) Drivers.choose(launcher, driver)
    Settings(launcher).spriteQuality = choice.sprites
    Http.prefs(launcher).edit { remove("autoChange") }
    launcher.refresh()
}
