/*
 * Packs many small one-argument function bodies into one class. The constructor takes a captured
 * value and a classId, and invoke runs the body for that id, casting captured and the argument to
 * the types that body expects. The bodies are unrelated to one another: a layer match used by
 * Stage, a gamepad socket loop, log routing, crash address formatting, view building and a factory
 * load callback among them. An argument of the wrong type for its id fails with a
 * ClassCastException, and any id above 18 falls through to the list-append case.
 */
package app.alveria.ui.stage

import android.content.Context
import android.graphics.Bitmap
import android.hardware.input.InputManager
import android.net.LocalSocket
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import app.alveria.core.controller.InputBridge
import app.alveria.core.controller.VirtualPad
import app.alveria.core.game.CrashFrames
import app.alveria.core.game.SessionTasks
import app.alveria.core.logs.ScreenLog
import app.alveria.core.saves.Saves
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.background
import app.alveria.ui.controller.KeyPanels
import app.alveria.ui.controller.LayoutEditor
import app.alveria.ui.controller.SpriteSet
import app.alveria.ui.kit.Backdrop
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Progress
import app.alveria.ui.kit.showBackdropImage
import app.alveria.ui.screens.game.OverlayView
import app.alveria.ui.screens.launcher.FirstRunQuestions
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.PrintWriter

class StageCallbacks(private val captured: Any?, private val classId: Byte) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            0.toByte() -> {
                val drawing = captured as Drawing
                val layer = arg as Stage.Layer
                // Matches layers holding the captured drawing by identity, as Stage.show's
                // removeAll needs.
                layer.drawing === drawing
            }

            1.toByte() -> {
                val manager = captured as InputManager
                val deviceId = arg as Int
                // Returns null for an id with no device.
                manager.getInputDevice(deviceId)
            }

            2.toByte() -> {
                val context = captured as Context
                val socket = arg as LocalSocket
                val vibrator = context.getSystemService(Vibrator::class.java)
                val settings = Settings(context)
                // Serves one connected gamepad client; the socket stays InputBridge.client for as
                // long as the loop runs.
                InputBridge.client = socket
                Log.i("AlveRia", "Gamepad plugged in")
                // Every button and axis is cleared and resent under the VirtualPad lock, so the
                // new client starts from a released pad instead of stale state.
                synchronized(VirtualPad) {
                    VirtualPad.sentButtons.fill(false)
                    VirtualPad.sentAxes.fill(0)
                    for (button in VirtualPad.sentButtons.indices) VirtualPad.sendButton(button)
                    for (axis in VirtualPad.sentAxes.indices) VirtualPad.sendAxis(axis)
                }
                // Every message is exactly four bytes; readFully blocks until all four arrive.
                val frame = ByteArray(4)
                var rumbling: Vibrator? = null
                try {
                    val from = DataInputStream(socket.inputStream)
                    while (true) {
                        from.readFully(frame)
                        // A 'T' message turns text input on when byte 1 is non-zero and tells any
                        // listener.
                        if (frame[0] == 'T'.code.toByte()) {
                            InputBridge.textInputOn = frame[1] != 0.toByte()
                            InputBridge.onTextInput?.invoke(InputBridge.textInputOn)
                        }
                        // Only 'R' messages get past this point; any other tag is ignored.
                        if (frame[0] != 'R'.code.toByte()) continue
                        // The rumble target can change between messages, so the previous target is
                        // stopped before switching.
                        val target = InputBridge.rumbleTarget(context, vibrator)
                        if (target !== rumbling && rumbling != null) rumbling.cancel()
                        rumbling = target
                        // Bytes 2 and 3 hold a 15-bit little-endian amplitude; the top bit of byte
                        // 3 is dropped.
                        val amplitude = (frame[2].toInt() and 255) or ((frame[3].toInt() and 127) shl 8)
                        if (amplitude == 0 || !settings.vibration) {
                            target?.cancel()
                        } else {
                            // Scaled to the 1–255 vibration range: 32767 gives 255 and 16384 gives
                            // 127. Anything below 129 would round to 0 and is raised to 1. Each
                            // effect lasts 2500 ms unless a later message replaces or cancels it.
                            target?.vibrate(
                                VibrationEffect.createOneShot(2500L, (amplitude * 255 / 32767).coerceIn(1, 255))
                            )
                        }
                    }
                } catch (_: IOException) {
                } finally {
                    // Runs however the loop ends: rumble stops, and the bridge forgets this client
                    // and its text input state.
                    rumbling?.cancel()
                    InputBridge.client = null
                    InputBridge.textInputOn = false
                    InputBridge.onTextInput?.invoke(false)
                    Log.i("AlveRia", "Gamepad unplugged")
                }
                Unit
            }

            3.toByte() -> {
                val paths = captured as Paths
                val line = arg as String
                paths.driverCheckLog.appendText("── $line\n")
                Unit
            }

            4.toByte() -> {
                val frames = captured as List<CrashFrames.Region>
                val result = arg as MatchResult
                // Group 1 is parsed as an unsigned decimal, so an address above Long.MAX_VALUE is
                // kept as a negative Long with the same bits.
                val address = result.groupValues[1].toULong().toLong()
                val region = frames
                    .firstOrNull { address.toULong() >= it.start.toULong() && address.toULong() < it.end.toULong() }
                val place =
                    region?.let { "${it.file}+0x${(address - it.start + it.offset).toULong().toString(16)}" }
                        ?: "nowhere mapped"
                "0x${address.toULong().toString(16)} $place"
            }

            5.toByte() -> {
                val writer = captured as PrintWriter
                val line = arg as String
                // Screen lines go only to the on-screen log; every other line goes to the writer,
                // which is flushed after each line.
                if (ScreenLog.isScreenLine(line)) ScreenLog.add(line)
                else {
                    writer.println(line)
                    writer.flush()
                }
                Unit
            }

            6.toByte() -> {
                val regex = captured as Regex
                val input = arg as String
                // Null unless the whole input matches.
                regex.matchEntire(input)?.destructured
            }

            7.toByte() -> {
                val starts = captured as LongArray
                val index = arg as Int
                starts[index]
            }

            8.toByte() -> {
                val strip = captured as KeyPanels.Keyboard
                val parent = arg as LinearLayout
                Factorio.add(parent, strip)
                Unit
            }

            9.toByte() -> {
                val editor = captured as LayoutEditor
                val at = arg as IntArray
                val added = editor.layout.addOwn(at, 1f, null)
                // The new control is placed in the editor right after it is added to the layout.
                editor.placeOwn(added)
                Unit
            }

            10.toByte() -> {
                val backdrop = captured as Backdrop
                val loaded = arg as Result<*>
                val sourceSave = loaded.getOrNull() as File?
                val wanted = sourceSave?.let(Saves::previewKey) ?: "terrain/grass-1.png"
                // showing is updated before the load starts, so a repeat call with the same key
                // starts no second load.
                if (wanted != backdrop.showing) {
                    backdrop.showing = wanted
                    background(
                        "backdrop",
                        { SessionTasks(sourceSave, backdrop.paths, null, 13.toByte())() as Bitmap },
                        showBackdropImage(backdrop, wanted)
                    )
                }
                Unit
            }

            11.toByte() -> {
                val panel = captured as ScrollView
                val parent = arg as LinearLayout
                Factorio.add(parent, panel)
                Unit
            }

            12.toByte() -> {
                val progress = captured as Progress
                val body = arg as LinearLayout
                Factorio.add(body, progress.text)
                Factorio.add(body, progress.percent, 0, 0, 16)
                Unit
            }

            13.toByte() -> {
                val questions = captured as FirstRunQuestions
                val body = arg as LinearLayout
                Factorio.message(
                    body, "Share how your games run?",
                    "After each game: your phone's model, GPU and driver, the game's settings, its FPS and how it ended, with the logs if it didn't end well. No saves, nothing that names you. It helps pick the right driver for every phone.",
                    Factorio.link(questions.launcher, "Privacy", "https://app.example/privacy/", 14f)
                )
                Unit
            }

            14.toByte() -> {
                val save = captured as File?
                val box = arg as LinearLayout
                val began: String
                val why: String
                // The wording depends on whether a save exists; when one does, the message says
                // how long ago it was made.
                if (save != null) {
                    began = "Last saved ${Factorio.savedAgo(save, false)}"
                    why = "Anything after that is lost."
                } else {
                    began = "Nothing has been saved yet."
                    why = "This game's progress is lost."
                }
                Factorio.message(box, began, why)
                Unit
            }

            15.toByte() -> {
                val rows = captured as Array<View>
                val body = arg as LinearLayout
                rows.forEach { row -> Factorio.add(body, row) }
                Unit
            }

            16.toByte() -> {
                val view = captured as OverlayView
                val set = arg as SpriteSet?
                view.setSprites(set)
                Unit
            }

            17.toByte() -> {
                val stage = captured as Stage
                val result = arg as Result<Factory>
                // Same handling as Stage.show's completion: after release the factory is freed, a
                // failed load falls back to welcome, and the result is shown only if the factory
                // is still the wanted scene.
                result.onFailure { Log.w("AlveRia", "The factory can't be drawn: $it") }
                val drawing = result.getOrNull()
                if (stage.released) drawing?.release() else {
                    stage.factory = drawing ?: stage.welcome
                    stage.wanted?.let { wanted -> if (wanted.scene == Stage.Scene.FACTORY) stage.show(wanted.scene, wanted.dim, wanted.saturate) }
                }
                Unit
            }

            18.toByte() -> {
                val collection = captured as AbstractList<*>
                val value = arg
                // A collection that contains itself prints a placeholder instead of recursing.
                if (value === collection) "(this Collection)" else value.toString()
            }

            else -> {
                val joined = captured as ArrayList<String>
                val added = arg as String
                // Appends each string to the captured list.
                joined.add(added)
                Unit
            }
        }
    }
}
