/*
 * Builds the callbacks and row builders that the controller and driver screens pass around as
 * lambdas. These include a predicate for button mapping, a JSON recorder for driver check
 * outcomes, and handlers for a finished driver check and a toggled driver setting. It also builds
 * labelled rows, driver rows with a state badge, the log-sending form and the log screen's footer.
 * The check handler reads the Result, then either chooses the driver and refreshes the list or
 * explains the failure and shows the driver's view. The builder lambdas only add views to the
 * LinearLayout they receive, so the caller owns the container and decides when they run.
 */
package app.alveria.core.controller

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.TypefaceSpan
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Elf
import app.alveria.core.game.Session
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.Settings
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Frame
import app.alveria.ui.screens.drivers.DriverDialog
import app.alveria.ui.screens.launcher.LogActivity
import dev.alveria.R
import kotlin.ResultKt
import org.json.JSONObject
import java.util.Objects

/** Whether a pad button on this device is linked to the given target. */
fun movedTo(map: ButtonMap, deviceId: String, target: PadTarget): (Int) -> Boolean = { keyCode ->
    map.moved(deviceId, keyCode) == target
}

/** Records a driver's check outcome together with the runtime it was checked on. */
fun recordOutcome(context: Context, outcome: Drivers.Outcome, driverId: String): (JSONObject) -> Unit = { checks ->
    val entry = JSONObject().put("outcome", outcome.name)
    checks.put(driverId, entry.put("runtime", Runtime.version(context)))
}

/** Handles a driver check: chooses the driver when it passes or test drivers are allowed,
 *  otherwise tells why it can't be used. */
fun onDriverChecked(dialog: DriverDialog, name: String, driverId: String): (Result<Boolean>) -> Unit = { result ->
    val launcher = dialog.launcher
    ResultKt.setShown(dialog.downloading.mTypeface as LinearLayout, false)
    dialog.checkButton.isEnabled = !Session.inGame
    result.onSuccess { passed ->
        if (!passed && !Settings(launcher).testDrivers) {
            // This branch is reached only when the check ran but failed and test drivers are off.
            // It looks up the stored check for this driver so its brief summary can go into the
            // message.
            val check = DriverCheck.current(launcher, driverId)
            // Failure messages in this handler pass true as the second argument, and success
            // messages pass false.
            dialog.say(
                "$name can't play on this phone: ${check?.let { DriverCheck.brief(it) }}. Logs has the check.",
                true
            )
            // After a refusal, the dialog opens this driver's view rather than the list, so the
            // user stays on the driver that was turned down.
            dialog.view(driverId)
        } else {
            // This branch runs when the check passed, or when it failed but test drivers are
            // allowed. For example, passed = false with testDrivers on gives the "chosen as a test
            // driver" message, and the driver is still chosen.
            val message =
                if (passed) "$name is ready." else "$name didn't pass the check: chosen as a test driver."
            // Both outcomes here are treated as success, so the message is not flagged like the
            // failure messages above.
            dialog.say(message, false)
            // The driver is recorded as chosen before the list is rebuilt on the next line.
            Drivers.choose(launcher, driverId)
            // Rebuilding the list lets each row ask the dialog for its state again after the new
            // choice.
            dialog.listDrivers()
        }
    }
    result.exceptionOrNull()?.let { e ->
        dialog.say("$name isn't ready: ${e.message ?: "see Logs"}", true)
        // A Result is either a success or a failure, so only one of the two blocks in this handler
        // runs for a given result. When the exception has no message, the text falls back to "see
        // Logs", and the driver's view is shown just as for a failed check.
        dialog.view(driverId)
    }
}

/** Saves a toggled driver setting and refreshes the driver's running state. */
fun onSettingToggled(dialog: DriverDialog, driver: Drivers.Driver, setting: Catalog.Setting): (Boolean) -> Unit = { on ->
    val launcher = dialog.launcher
    val id = driver.id
    val settingId = setting.id
    Elf.update(launcher, "driverSettings") { settings: JSONObject ->
        val forDriver = settings.optJSONObject(id) ?: JSONObject().also { settings.put(id, it) }
        // Settings are stored per driver under "driverSettings", and a driver's object is created
        // the first time one of its settings is toggled. For example, turning setting "s" on for
        // driver "d" leaves {"d":{"s":true}}, and later toggles overwrite that key. After saving,
        // showRunning gets true only when this driver is the chosen one.
        forDriver.put(settingId, on)
    }
    dialog.showRunning(driver, id == Drivers.chosen(launcher))
}

/** A label and value row in the driver dialog. */
fun infoRow(dialog: DriverDialog, label: String, value: CharSequence): (LinearLayout) -> Unit = { row ->
    val launcher = dialog.launcher
    ResultKt.`add$default`(row, ResultKt.`label$default`(launcher, label, 15.0f, -6055023, 0, 16), 118, -2, 0, 0, 0, 504)
    ResultKt.`add$default`(row, ResultKt.`label$default`(launcher, value, 15.0f, 0, 0, 24), 0, -2, 0, 0, 0, 488)
}

/** A driver's name and version with its state badge. */
fun driverRow(dialog: DriverDialog, driver: Drivers.Driver, chosenId: String): (LinearLayout) -> Unit = { row ->
    val launcher: Context = dialog.launcher
    val name = driver.name
    val noted = ResultKt.withNote(name, Drivers.version(launcher, driver), -14013910, 12, "\n")
    val title = SpannableStringBuilder(noted)
    val font = launcher.resources.getFont(R.font.titillium_web_regular)
    // The version line after the name uses the regular face.
    title.setSpan(TypefaceSpan(Objects.requireNonNull(font)), name.length + 1, title.length, 33)
    val view = ResultKt.label(launcher, title, 15.0f, -16777216, 600)
    view.maxLines = 2
    view.ellipsize = TextUtils.TruncateAt.END
    view.setLineSpacing(0.0f, 0.9f)
    ResultKt.`add$default`(row, view, 0, -2, 0, 0, 0, 488)
    val badge = ResultKt.`label$default`(launcher, "", 12.0f, 0, 600, 8)
    ResultKt.pad(badge, 6, 2)
    val state = dialog.state(driver, chosenId)
    badge.text = state.text as String
    badge.setBackgroundColor(state.face)
    badge.setTextColor(state.ink)
    ResultKt.`add$default`(row, badge, 0, 0, 8, 0, 0, 478)
}

/** The form for sending logs. */
fun sendForm(note: TextView, message: EditText, contact: EditText): (LinearLayout) -> Unit = { form ->
    ResultKt.`add$default`(
        form,
        ResultKt.`label$default`(
            form.context,
            "Sends these logs and what you write here to Sample Forge's developer. Nothing is sent until you tap Send.",
            14.0f, 0, 0, 24
        ), 0, 0, 0, 0, 0, 510
    )
    ResultKt.`add$default`(
        form, ResultKt.link(form.context, "Privacy", "https://sampleforge.example/privacy/", 14.0f), 0, 0, 0, 0, 0, 510
    )
    val frame = Frame.DEEP
    ResultKt.`add$default`(
        form, ResultKt.`stack$default`(0, 12, form.context, frame, { it.addView(message) }), 0, 0, 0, 0, 0, 510
    )
    ResultKt.`add$default`(
        form, ResultKt.`stack$default`(0, 12, form.context, frame, { it.addView(contact) }), 0, 0, 0, 0, 0, 510
    )
    ResultKt.`add$default`(form, note, 0, 0, 0, 0, 0, 510)
}

/** The log screen's body and its button bar with Back. */
fun logFooter(
    activity: LogActivity,
    firstButton: FButton,
    secondButton: FButton,
    logs: (LinearLayout) -> Unit
): (LinearLayout) -> Unit = { column ->
    ResultKt.`add$default`(
        column, ResultKt.`stack$default`(0, 12, column.context, Frame.DEEP, logs), 0, 0, 0, 0, 0, 490
    )
    ResultKt.`add$default`(
        column, ResultKt.buttonBar(column.context, "Back", activity::finish, firstButton, secondButton),
        0, 0, 0, 0, 0, 510
    )
}

/** Stacks three text views. */
fun threeLines(first: TextView, second: TextView, third: TextView): (LinearLayout) -> Unit = { column ->
    ResultKt.`add$default`(column, first, 0, 0, 0, 0, 0, 510)
    ResultKt.`add$default`(column, second, 0, 0, 0, 0, 0, 510)
    ResultKt.`add$default`(column, third, 0, 0, 0, 0, 0, 510)
}
