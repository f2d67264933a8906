/*
 * Tracks the game screen activities through the app's lifecycle callbacks and keeps the running
 * game in step with them. Post-create either sends a screen with no game behind it back to the
 * launcher, or registers a GameScreen and starts polling for the X server connection. Start sends
 * SIGCONT to a paused game, and stop sends SIGSTOP when the setting asks for it, both under
 * Session.lock. Resume records the screen, restarts the CPU boost thread and reapplies the
 * keyboard, border, overlay and any pending editor request. Pause stops the boost and releases
 * held input, and destroy drops the screen's registration and listeners.
 */
package app.alveria.ui.screens.game

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.system.OsConstants
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import app.alveria.LauncherActivity
import app.alveria.core.controller.InputBridge
import app.alveria.core.controller.VirtualPad
import app.alveria.core.game.CpuBoost
import app.alveria.core.game.FrameCounter
import app.alveria.core.game.FrameRate
import app.alveria.core.game.Session
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.background
import app.alveria.core.system.mainHandler
import app.alveria.ui.kit.Factorio

import com.termux.x11.MainActivity

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlin.concurrent.thread

/** Follows the game screens (termux-x11's MainActivity) through their lifecycle: logging,
 *  pausing and resuming the game, the CPU boost, the keyboard, the border and the overlay. */
object GameScreens : Application.ActivityLifecycleCallbacks {

    /** Every game screen still open, keyed by the Activity it belongs to. */
    val screens = WeakHashMap<Activity, GameScreen>()

    /**
     * Delay between connection checks; 20 s of retries at 250 ms comes to about 80 checks.
     */
    private const val CONNECT_RETRY_MS = 250L

    /** Logs when the game screen connects to the X server, checking again every quarter
     *  second; after 20 s it logs whether the X server's socket exists and stops. */
    private fun checkConnection(lorie: MainActivity, since: Long) {
        // Ends the polling chain once the screen is destroyed, so no more checks are posted for a
        // closed screen.
        if (lorie.isDestroyed) return
        if (lorie.lorieView.connected()) {
            ScreenLog.add("game screen connected")
            return
        }
        // since is an uptimeMillis reading, so time the device spends in deep sleep does not count
        // toward the 20 s.
        if (SystemClock.uptimeMillis() - since > 20000L) {
            val paths = Paths(lorie)
            val made = paths.screenSocket.exists()
            ScreenLog.add(
                "game screen still not connected after 20 s; " +
                    "the X server's socket ${if (made) "is there" else "isn't there"}",
            )
            return
        }
        // Each check posts the next one only while the screen is not connected, not destroyed and
        // not timed out, so one call from onActivityPostCreated drives a single chain.
        mainHandler.postDelayed({ checkConnection(lorie, since) }, CONNECT_RETRY_MS)
    }

    override fun onActivityCreated(activity: Activity, saved: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        if (activity is MainActivity) {
            /** Resumes the game if it was paused. */
            synchronized(Session.lock) {
                // Reading and changing playing and state under the same lock as onActivityStopped
                // keeps the signal sent and the recorded state matched when a start and a stop
                // race.
                val playing = Session.playing
                if (playing != null && Session.state == Session.State.PAUSED) {
                    playing.program.signal(OsConstants.SIGCONT)
                    ScreenLog.add("game resumed")
                    Session.state = Session.State.RUNNING
                }
            }
            // Only a registered screen is reloaded; a screen sent back to the launcher at creation
            // is not in the map and is skipped.
            screens[activity]?.view?.reload()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) {
            // Held weakly, so this reference alone does not keep a finished activity.
            resumed = WeakReference(activity)
            ScreenLog.add("game screen shown")
            Session.keepAlive(activity)

            /** Restarts the CPU boost watch; it runs only when the settings keep the
             *  cores awake and the device has fast cores. */
            synchronized(CpuBoost) {
                // Signals any previous watch thread to stop and forgets it before a new one may
                // start, so repeated resumes don't pile up watch threads.
                CpuBoost.watch?.interrupt()
                CpuBoost.watch = null
                val settings = Settings(activity)
                val fast = Factorio.fastCores()
                if (settings.keepCoresAwake && fast.isNotEmpty()) {
                    val power = activity.getSystemService(PowerManager::class.java)!!
                    val frames = FrameCounter(Paths(activity).frames)
                    val rate = FrameRate()
                    val needsBoost = CpuBoost.Need(settings.frameRate)

                    // A daemon thread does not keep the process from exiting; all its inputs are
                    // built here and handed in.
                    CpuBoost.watch = thread(
                        isDaemon = true,
                        name = "alveria-cpu-boost",
                    ) {
                        CpuBoost.boost(frames, rate, power, needsBoost, settings, fast)
                    }
                }
            }
            /** Text input that was on shows the keyboard again. */
            val screen = screens[activity]
            if (InputBridge.textInputOn && screen != null) {
                val view = activity.lorieView
                if (view.hasWindowFocus()) screen.showKeyboard(activity, true)
                else {
                    // Without window focus yet, the keyboard waits for the next focus change.
                    view.viewTreeObserver.addOnWindowFocusChangeListener(
                        object : ViewTreeObserver.OnWindowFocusChangeListener {
                            override fun onWindowFocusChanged(hasFocus: Boolean) {
                                // The identity check skips the keyboard when this screen was
                                // removed or replaced since; the listener removes itself after the
                                // first focus change, whether focus was gained or lost.
                                if (hasFocus && screens[activity] === screen) screen.showKeyboard(activity, true)
                                view.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                            }
                        },
                    )
                }
            }

            // The border setting sets the game view's margins; the backdrop is shown
            // and rendered only when there is a border.
            screen?.border?.let { preview ->
                val activity = preview.activity
                // Comparing only leftMargin is enough because this code always sets all four
                // margins to the same value.
                val dp = Factorio.dpi(activity, Settings(activity).border)
                val windowParams = preview.game.layoutParams as FrameLayout.LayoutParams
                if (windowParams.leftMargin != dp) {
                    windowParams.setMargins(dp, dp, dp, dp)
                    // Reassigning layoutParams makes the view lay out again with the new margins;
                    // it is skipped when the margin is unchanged.
                    preview.game.layoutParams = windowParams
                }
                Factorio.setShown(preview.backdrop.view as ImageView, dp > 0)
                if (dp > 0) background("backdrop", { preview.backdrop.load() }, preview.backdrop::show)
            }
            // The overlay is laid out for the border's width.
            screen?.let { it.overlay.show(it.settings, Factorio.dpi(activity, it.settings.border)) }

            // Cleared before use so the editor opens only once, on the first game screen resumed
            // after the request.
            if (editorRequested) {
                editorRequested = false
                screen?.view?.startEditing()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val shown = activity is MainActivity
        if (shown) {
            ScreenLog.add("game screen hidden")
        }
        // Clears resumed only when it still points at this activity, so pausing some other
        // activity does not forget the resumed game screen.
        if (resumed.get() === activity) {
            resumed.clear()
        }
        if (shown) {
            /** The CPU boost stops while the game screen is hidden. */
            synchronized(CpuBoost) {
                CpuBoost.watch?.interrupt()
                CpuBoost.watch = null
            }
        }
        /** Releases all touches, gestures and gamepad input held on the screen. */
        screens[activity]?.let {
            it.view.releaseAll()
            it.gestures.cancel()
            // Resets hat and releases the GAMEPAD source so no direction or button stays held
            // while the screen is hidden.
            it.pads.hat = 0
            VirtualPad.release(VirtualPad.Source.GAMEPAD)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Without pauseInBackground the game keeps running after its screen stops.
        if (activity is MainActivity && Settings(activity).pauseInBackground) {
            /** Pauses a running game while the app is in the background. */
            synchronized(Session.lock) {
                val playing = Session.playing
                if (playing != null && Session.state == Session.State.RUNNING) {
                    // SIGSTOP cannot be caught or ignored by the process; the matching SIGCONT in
                    // onActivityStarted lets it continue.
                    playing.program.signal(OsConstants.SIGSTOP)
                    ScreenLog.add("game paused: the app is in the background")
                    Session.state = Session.State.PAUSED
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, out: Bundle) = Unit

    override fun onActivityPostCreated(activity: Activity, saved: Bundle?) {
        if (activity is MainActivity) {
            if (!Session.inGame) {
                /** A game screen opened with no game behind it goes back to the launcher. */
                ScreenLog.add("game screen opened after the game ended; back to the launcher")
                // CLEAR_TOP together with SINGLE_TOP brings back an existing launcher instead of
                // stacking a new one on top.
                activity.startActivity(
                    Intent(activity, LauncherActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
                activity.finish()
                // Returning before registration means every screens[activity] lookup in the other
                // callbacks finds nothing for this activity.
                return
            }

            // Registering in the post-create callback builds GameScreen after the activity's own
            // onCreate has finished.
            screens[activity] = GameScreen(activity)
            hooked = WeakReference(activity)
            ScreenLog.add("game screen opened")
            /** Starts watching for the connection to the X server. */
            val opened = SystemClock.uptimeMillis()
            // Posted rather than called, so the first check runs after the current main-thread
            // work.
            mainHandler.post { checkConnection(activity, opened) }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Activities never registered, including screens sent back at creation, end here with no
        // cleanup.
        val screen = screens.remove(activity) ?: return
        // Only the screen created last owns the text-input hook, so an older screen leaves it be.
        if (hooked.get() === activity) InputBridge.onTextInput = null
        // Drops a pending keyboardBack callback so it never runs for a destroyed screen.
        mainHandler.removeCallbacks(screen.keyboardBack)
        screen.pads.input.unregisterInputDeviceListener(screen.pads)
        screen.pads.hat = 0
        VirtualPad.release(VirtualPad.Source.GAMEPAD)
    }

    // ——— The activity we last resumed ——————————————————————————————————————————————————————

    /** The game screen last resumed, cleared when it pauses. */
    var resumed = WeakReference<Activity>(null)

    /** Opens the controller editor on the next resumed game screen. */
    var editorRequested = false

    /** The game screen created last, whose text-input hook is the one installed. */
    private var hooked = WeakReference<Activity>(null)

    /** Trouble opening the game's map; cleared once the game itself is reached (AlveRiaApp). */
    var mapOpenTrouble = false
}
