/*
 * The details pane of the driver dialog, for the driver in view. Its tabs show what is known about
 * the driver (who made it, its version, the GPUs it is for, its check and why it is the one in
 * use) and its settings: the catalog's switches and the player's own KEY=VALUE options, with a
 * reset. show fills both tabs again for a driver.
 */
package app.alveria.ui.screens.drivers

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import app.alveria.LauncherActivity
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.DriverImport
import app.alveria.core.drivers.DriverRecords
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Elf
import app.alveria.core.drivers.SettingToggle
import app.alveria.ui.controller.DriverEditorActionListener
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.FrameTabs

/** The details of one driver, in tabs: About and Settings. */
class DriverDetails(val dialog: DriverDialog) {
    val launcher: LauncherActivity = dialog.launcher

    /** The driver shown; empty until show runs. */
    var driverId = ""

    private val tabs = FrameTabs(launcher, listOf("About", "Settings"), Frame.SHALLOW, false, ::showTab)

    private val about = LinearLayout(launcher).apply { orientation = LinearLayout.VERTICAL }

    private val settings = LinearLayout(launcher).apply { orientation = LinearLayout.VERTICAL }

    /** The player's own KEY=VALUE options, kept when the field loses focus. */
    private val options = EditText(launcher).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        hint = "KEY=VALUE …"
        setOnEditorActionListener(DriverEditorActionListener(dialog))
        setOnFocusChangeListener { _, focused ->
            if (!focused) DriverRecords(launcher).setOptions(driverId, text.toString().trim())
        }
    }

    /** The pane the dialog puts beside its list. */
    val view: View = LinearLayout(launcher).apply {
        orientation = LinearLayout.VERTICAL
        Factorio.add(this, tabs)
        Factorio.add(this, ScrollView(launcher).apply {
            addView(LinearLayout(launcher).apply {
                orientation = LinearLayout.VERTICAL
                Factorio.add(this, about)
                Factorio.add(this, settings)
            })
        }, height = 0, weight = 1f)
    }

    /** Shows one tab: 0 About, 1 Settings. */
    fun showTab(index: Int) {
        tabs.setSelected(index)
        Factorio.setShown(about, index == 0)
        Factorio.setShown(settings, index == 1)
    }

    /** Fills both tabs for this driver. */
    fun show(driver: Drivers.Driver) {
        val id = driver.id
        val entry = DriverImport.downloaded(dialog.paths, id) ?: driver.entry

        about.removeAllViews()
        if (driver.about.isNotEmpty()) Factorio.add(about, Factorio.label(launcher, driver.about, 15f), bottom = 8)
        fun row(name: String, value: CharSequence) {
            if (value.isEmpty()) return
            val row = LinearLayout(launcher)
            Factorio.add(row, Factorio.label(launcher, name, 15f, 0xFFA39B91.toInt()), 118, -2)
            Factorio.add(row, Factorio.label(launcher, value, 15f), 0, -2, weight = 1f)
            Factorio.add(about, row, bottom = 4)
        }
        row("Made by", entry?.madeBy.orEmpty())
        row("Version", Drivers.version(launcher, driver))
        row("For", driver.forGpus)
        row("Source", entry?.source.orEmpty())
        row("Check", DriverCheck.kept(launcher, id)?.summary.orEmpty())
        if (id == Drivers.chosen(launcher)) {
            val why = Elf.why(launcher)
            row("Why", if (why.byPlayer) "you chose it" else why.words as String)
        }
        for (test in entry?.tested.orEmpty()) {
            row("Tested", listOf(test.phone, test.gpu, test.result).filter { it.isNotEmpty() }.joinToString(" · "))
        }

        settings.removeAllViews()
        driverId = driver.id
        val on = Elf.settings(launcher, id)
        for (setting in entry?.settings.orEmpty()) {
            val row = LinearLayout(launcher)
            Factorio.add(row, Factorio.label(launcher, setting.label, 15f), 0, -2, weight = 1f)
            Factorio.add(row, Factorio.checkBox(launcher, setting.id in on) { checked ->
                Elf.update(launcher, "driverSettings", SettingToggle(DriverRecords(launcher), id, checked, setting.id))
                dialog.showRunning(driver, id == Drivers.chosen(launcher))
            })
            Factorio.add(settings, row)
            if (setting.about.isNotEmpty()) {
                Factorio.add(settings, Factorio.label(launcher, setting.about, 13f, 0xFFA39B91.toInt()), bottom = 6)
            }
        }
        Factorio.add(settings, Factorio.label(launcher, "Options", 15f, 0xFFA39B91.toInt()), top = 8)
        options.setText(DriverRecords(launcher).options(id))
        Factorio.add(settings, options)
        // Reset: no options and every setting off, then the tabs again.
        Factorio.add(settings, Factorio.button(launcher, "Reset") {
            val records = DriverRecords(launcher)
            options.setText("")
            records.setOptions(id, "")
            for (setting in entry?.settings.orEmpty()) {
                records.update("driverSettings", SettingToggle(records, id, false, setting.id))
            }
            show(driver)
            dialog.showRunning(driver, id == Drivers.chosen(launcher))
        }, top = 8)

        showTab(tabs.getSelected())
    }
}
