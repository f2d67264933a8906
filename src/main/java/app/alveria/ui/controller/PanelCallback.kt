/*
 * Runs one of several UI callbacks, picked by the kind byte. The three constructor slots and the
 * argument p1 are cast to different types in each branch, so a kind paired with the wrong slot
 * types fails at its first cast. Some branches build rows or panels into a LinearLayout, one
 * records a driver outcome in a JSONObject, and others handle a driver check or a setting toggle
 * by calling back into DriverDialog. Every branch returns Unit except kind 1, which returns a
 * Boolean.
 */
package app.alveria.ui.controller

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.TypefaceSpan
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.alveria.core.controller.ButtonMap
import app.alveria.core.controller.PadTarget
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Elf
import app.alveria.core.game.Session
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.Settings
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.buttonBar
import app.alveria.ui.kit.label
import app.alveria.ui.kit.link
import app.alveria.ui.kit.pad
import app.alveria.ui.kit.setShown
import app.alveria.ui.kit.stack
import app.alveria.ui.kit.withNote
import app.alveria.ui.screens.drivers.DriverDialog
import app.alveria.ui.screens.launcher.LogActivity
import dev.alveria.R
import org.json.JSONObject
import java.util.Objects

class PanelCallback(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Byte
) : (Any?) -> Any? {
    /**
     * Builds the driver-row callback, kind 6, which expects the dialog first, the state key second
     * and the driver third.
     */
    constructor(me: DriverDialog, driver: Drivers.Driver, s1: String) : this(me, s1, driver, 6)
    /**
     * Builds the outcome recorder, kind 2, which stores the outcome under the key s1 with the
     * runtime version read from context.
     */
    constructor(context: Context, outcome: Drivers.Outcome, s1: String) : this(outcome, s1, context, 2)

    override fun invoke(p1: Any?): Any? {
        when (kind.toInt()) {
            1 -> {
                val map = first as ButtonMap
                val s1 = second as String
                val target = third as PadTarget
                // Returns true only when map.moved(s1, p1) equals target, and p1 must be an Int.
                return map.moved(s1, p1 as Int) == target
            }
            2 -> {
                val outcome = first as Drivers.Outcome
                val s1 = second as String
                val context = third as Context
                val records = p1 as JSONObject
                // Overwrites any earlier entry under s1; the return value of put is dropped and
                // the branch falls through to return Unit.
                records.put(s1, JSONObject().put("outcome", outcome.name).put("runtime", Runtime.version(context)))
            }
            3 -> {
                val me = first as DriverDialog
                val title = second as String
                val id = third as String
                @Suppress("UNCHECKED_CAST")
                val result = p1 as Result<Boolean>
                val launcher = me.launcher
                // Hides the download indicator and re-enables the check button, unless a game
                // session is running, before either outcome is handled.
                me.downloading.view.setShown(false)
                me.checkButton.isEnabled = !Session.inGame
                result.onSuccess { ready ->
                    if (!ready && !Settings(launcher).testDrivers) {
                        val check = DriverCheck.current(launcher, id)
                        me.say("$title can't play on this phone: ${check?.let { DriverCheck.brief(it) }}. Logs has the check.", true)
                        me.view(id)
                    } else {
                        me.say(if (ready) "$title is ready." else "$title didn't pass the check: chosen as a test driver.", false)
                        Drivers.choose(launcher, id)
                        me.listDrivers()
                    }
                }
                // Runs only for a failed Result, so exactly one of this block and onSuccess acts;
                // a null message falls back to pointing at Logs.
                result.exceptionOrNull()?.let { e ->
                    me.say("$title isn't ready: ${e.message ?: "see Logs"}", true)
                    me.view(id)
                }
            }
            4 -> {
                val me = first as DriverDialog
                val driver = second as Drivers.Driver
                val setting = third as Catalog.Setting
                val on = p1 as Boolean
                val launcher = me.launcher
                val id = driver.id
                // Merges the toggle into the driver's existing object, so its other settings keep
                // their values: {"a":{"x":true}} with setting y switched off becomes
                // {"a":{"x":true,"y":false}}.
                Elf.update(launcher, "driverSettings") { records: JSONObject ->
                    records.put(id, (records.optJSONObject(id) ?: JSONObject()).put(setting.id, on))
                }
                // Redraws the running view, passing whether this driver is the one currently
                // chosen.
                me.showRunning(driver, id == Drivers.chosen(launcher))
            }
            5 -> {
                val me = first as DriverDialog
                val s1 = second as String
                val value = third as CharSequence
                val run = p1 as LinearLayout
                val l = me.launcher
                run.add(label(l, s1, 15f, 0xFFA39B91.toInt()), 118, -2)
                // The value label carries weight 1, so it takes the row's spare width beside the
                // key label.
                run.add(label(l, value, 15f), 0, -2, weight = 1f)
            }
            6 -> {
                val me = first as DriverDialog
                val s1 = second as String
                val driver = third as Drivers.Driver
                val run = p1 as LinearLayout
                val l = me.launcher
                val name = driver.name
                val text = SpannableStringBuilder(withNote(name, Drivers.version(l, driver), 0xFF2A2A2A.toInt(), 12, "\n"))
                val font = l.resources.getFont(R.font.titillium_web_regular)
                // The span starts one character after the name, which assumes the text begins with
                // the name followed by the one-character separator, so only the version note gets
                // the regular font; with the name "Turnip" it runs from index 7 to the end.
                text.setSpan(TypefaceSpan(Objects.requireNonNull(font)), name.length + 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Limits the label to two lines ending in an ellipsis, so a long name and version
                // cannot crowd out the status badge.
                run.add(label(l, text, 15f, 0xFF000000.toInt(), 600).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setLineSpacing(0.0f, 0.9f)
                }, 0, -2, weight = 1f)

                val status = label(l, "", 12f, weight = 600).apply { pad(6, 2) }
                // The badge takes its text and colours from the state for this driver and key s1;
                // that text must be a String or the cast fails.
                me.state(driver, s1).run { status.text = this.text as String; status.setBackgroundColor(face); status.setTextColor(ink) }
                run.add(status, start = 8)
            }
            7 -> {
                val email = first as TextView
                val name = second as EditText
                val message = third as EditText
                val layout = p1 as LinearLayout
                layout.add(label(layout.context, "Sends these logs, whole, and what you write here to Sample App's developer. Nothing is sent until you tap Send.", 14f))
                layout.add(link(layout.context, "Privacy", "https://sampleapp.example/privacy/", 14f))
                // The name and message fields each get their own framed stack, and the email view
                // is added after them.
                layout.add(stack(padding = 12, context = layout.context, frame = Frame.DEEP, body = AddTextItem(name, 1)))
                layout.add(stack(padding = 12, context = layout.context, frame = Frame.DEEP, body = AddTextItem(message, 2)))
                layout.add(email)
            }
            8 -> {
                val activity = first as LogActivity
                val reverse = second as FButton
                val share = third as FButton
                val layout = p1 as LinearLayout
                // Zero height with weight 1 lets the log area fill whatever space the button bar
                // leaves.
                layout.add(stack(padding = 12, context = layout.context, frame = Frame.DEEP) {
                    activity.fillLogs(this)
                }, height = 0, weight = 1f)
                // Back finishes the activity; the reverse and share buttons go in the same bar.
                layout.add(buttonBar(layout.context, "Back", activity::finish, reverse, share))
            }
            else -> {
                val rename = first as TextView
                val drop = second as TextView
                val supported = third as TextView
                val layout = p1 as LinearLayout
                layout.add(rename)
                layout.add(drop)
                layout.add(supported)
            }
        }
        return Unit
    }
}
