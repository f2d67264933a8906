/*
 * Runs a full-screen editor for the on-screen controller layout, drawing a dimmed backdrop, the
 * controller and a stats overlay stacked in one frame. onCreate builds the controller from the
 * saved control scheme, puts it into editing mode and loads the backdrop image off the main
 * thread. While the controller's panel is closed, every touch is routed by hand to the
 * controller's pointer methods, so the editor sees raw multi-touch input.
 */
package app.alveria.ui.screens.layout

import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.alveria.core.controller.Input
import app.alveria.core.game.FrameCounter
import app.alveria.core.logs.PhoneStats
import app.alveria.core.stats.ProcMem
import app.alveria.core.stats.StatsSampler
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.background
import app.alveria.ui.controller.ControllerView
import app.alveria.ui.kit.Backdrop
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.FullScreenActivity
import app.alveria.ui.screens.game.OverlayView

/** Full-screen editor for the on-screen controller layout. */
class LayoutActivity : FullScreenActivity(false) {

    lateinit var view: ControllerView
    /**
     * Scratch buffer refilled on every touch event so that no array is allocated per event.
     */
    val location = IntArray(2)

    // Touches go straight to the controller, in its own coordinates, unless its panel is open.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With the panel open, normal view dispatch takes over so the panel's own widgets receive
        // the touches.
        if (view.panelOpen) return super.dispatchTouchEvent(event)
        // Event coordinates are relative to the window, so subtracting the view's window offset
        // gives view-local positions. For example, a touch at x=500 on a view placed at x=120
        // becomes x=380.
        view.getLocationInWindow(location)
        // For down and up events, actionIndex picks out the one pointer that changed.
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                view.pointerDown(
                    event.getPointerId(index),
                    event.getX(index) - location[0],
                    event.getY(index) - location[1],
                )
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                view.pointerUp(event.getPointerId(index))
            // A move event carries every active pointer, so all of them are forwarded, not just
            // the one at actionIndex.
            MotionEvent.ACTION_MOVE ->
                for (i in 0 until event.pointerCount) {
                    view.pointerMove(
                        event.getPointerId(i),
                        event.getX(i) - location[0],
                        event.getY(i) - location[1],
                    )
                }
            MotionEvent.ACTION_CANCEL -> view.releaseAll()
        }
        // Consumes every event, which also covers actions not matched above.
        return true
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val settings = Settings(this)
        val input = when (settings.controls) {
            Settings.ScreenControls.GAMEPAD -> Input.PAD
            Settings.ScreenControls.MOUSE_AND_KEYS -> Input.KEYS
        }

        // Semi-transparent black layer; 0x66 in the alpha byte is about 40% opacity.
        val backdrop = Backdrop(this, 0x66000000, false)

        val stats = StatsSampler(
            FrameCounter(Paths(this).frames),
            { ProcMem.forThisProcess(asRoot = false) },
            { PhoneStats.battery() },
            null,
        )
        val overlay = OverlayView(this, stats).apply { keys = input == Input.KEYS }
        // The callback redraws the overlay whenever the controller reports a change.
        view = ControllerView(this, input, overlay) { overlay.invalidate() }
        view.onEditorDone = { finish() }

        // Children are added bottom to top. The backdrop and controller fill the frame (-1 is
        // MATCH_PARENT), and the overlay wraps its content (-2) in the top-start corner, drawn
        // above the controller.
        setContentView(FrameLayout(this).apply {
            addView(backdrop.view as View, FrameLayout.LayoutParams(-1, -1))
            addView(view, FrameLayout.LayoutParams(-1, -1))
            addView(overlay, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        })
        overlay.show(settings, 0)

        view.startEditing()

        // Loads the backdrop in the background, then hands the loaded result to show.
        background("backdrop", { backdrop.load() }, { backdrop.show(it) })

        Factorio.onBack(this) { finish() }
    }
}
