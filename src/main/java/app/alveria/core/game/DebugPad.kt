/*
 * Handles debug broadcasts that either launch a named tool program or drive the shared VirtualPad
 * as the DEBUG source. A "run" extra prepares the runtime, starts the bridges and launches the
 * program, then returns at once, so pad extras in the same intent are ignored. Otherwise the tap,
 * press, release and axis extras are applied in that order, so one intent can carry several. An
 * unknown name stops processing and sets an error result.
 */
package app.alveria.core.game

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.alveria.core.controller.InputBridge
import app.alveria.core.controller.PadAxis
import app.alveria.core.controller.PadButton
import app.alveria.core.controller.VirtualPad
import app.alveria.core.runtime.Program
import app.alveria.core.runtime.Runtime
import app.alveria.core.runtime.Sdl
import app.alveria.core.system.Paths
import app.alveria.core.system.mainHandler

import java.io.File

// Synthesises controller input from debug broadcasts.
object DebugPad : BroadcastReceiver() {
  /**
   * Uppercases the extra before comparing, so any letter case matches an entry; no match gives
   * null.
   */
  private fun button(s: String): PadButton? = PadButton.entries.find { it.name == s.uppercase() }
  /** Runs a named tool, or presses, releases or moves the virtual pad controls named in the extras. */
  override fun onReceive(context: Context, intent: Intent) {
    val source = VirtualPad.Source.DEBUG
    intent.getStringExtra("run")?.let { tool ->
      require(Session.TOOL_NAME.matches(tool)) { "Tool names are plain words" }
      val paths = Paths(context)
      Runtime.prepare(context)
      Session.startBridges(context, paths)
      Program.start(paths, listOf(paths.program(tool).path), File(paths.logs, "$tool.log"), Sdl.environment(paths))
      // Returning here means the launch is the only action; any pad extras in the same intent are
      // not read.
      return setResultData("started $tool")
    }
    intent.getStringExtra("tap")?.let { name ->
      val b = button(name) ?: return unknown(name)
      VirtualPad.button(source, b, true)
      // The release is posted 120 ms later on the main handler, so onReceive returns while the
      // button is still down.
      mainHandler.postDelayed({ VirtualPad.button(source, b, false) }, 120)
    }
    // The return inside let exits onReceive, so later extras are skipped and the result names the
    // unknown control.
    intent.getStringExtra("press")?.let { name -> VirtualPad.button(source, button(name) ?: return unknown(name), true) }
    intent.getStringExtra("release")?.let { name -> VirtualPad.button(source, button(name) ?: return unknown(name), false) }
    intent.getStringExtra("axis")?.let { name ->
      val ax = PadAxis.entries.find { it.name == name.uppercase() } ?: return unknown(name)
      // A missing "value" extra moves the axis to 0.
      VirtualPad.axis(source, ax, intent.getIntExtra("value", 0))
    }
    // Input reaches VirtualPad either way; this only reports whether InputBridge has a client.
    setResultData(if (InputBridge.client != null) "sent" else "gamepad not connected")
  }
  private fun unknown(s: String) = setResultData("unknown button or axis: $s")
}
