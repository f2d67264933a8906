/*
 * Shows modal dialogs as views added over the activity's decor instead of separate windows. show()
 * builds the title bar and panel, wraps them in a scrim, detaches any scrim already up and pushes
 * a Shown entry. close() pops the top entry and either re-attaches the one beneath or gives focus
 * back to the content, then runs the callbacks. The shown stack is the only state; it blocks
 * content focus from the first push until the last pop.
 */
package app.alveria.ui.kit

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.alveria.core.game.Session
import kotlin.math.min

/**
 * The modal stage: a click-to-dismiss scrim with a panel and a bottom button bar, added as a plain
 * view to the activity's decor. Nested dialogs stack; only the top scrim is attached at a time.
 * While any scrim is up the activity content blocks focus for its descendants; the host routes
 * the back button here while [isOpen].
 */
class DialogHost(val activity: Activity, val onClosed: () -> Unit) {
    // Every open scrim, oldest first: each nested dialog is one entry.
    private val shown = ArrayList<Shown>()

    // Per-scrim state: the window focus to hand back once the LAST scrim closes, and the callback
    // run when this scrim closes.
    class Shown(val scrim: FrameLayout, val focusBefore: View?, val onDismiss: () -> Unit)

    /**
     * Show a modal. [content] fills the panel body; the button bar goes under it. Dismisses on a tap
     * OUTSIDE the panel. A [subtitle] follows the title and an [extra] control sits right of it;
     * [onTitleTap] runs on a tap of the title.
     */
    fun show(
        title: CharSequence,
        width: Int,
        body: String?,
        buttons: Array<View>,
        extra: View? = null,
        subtitle: View? = null,
        onTitleTap: (() -> Unit)? = null,
        onNo: () -> Unit = {},
        onDismiss: () -> Unit = {},
        // Where the panel sits in the scrim: centered unless the caller pins it (e.g. TOP|START).
        panelGravity: Int = Gravity.CENTER,
        content: (LinearLayout) -> Unit = {},
    ) {
        Factorio.dismissOpen()
        val titleView = Factorio.label(activity, title, 22f, 0xFFFFE6C0.toInt(), 600)
        if (onTitleTap != null) titleView.setOnClickListener { onTitleTap() }
        val titleBar = if (extra == null && subtitle == null) titleView else
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                Factorio.add(this, titleView)
                if (subtitle != null) Factorio.add(this, subtitle, left = 12)
                Factorio.spacer(this)
                if (extra != null) Factorio.add(this, extra)
            }

        // The No action closes this dialog before onNo runs, so a dialog opened from onNo is
        // pushed onto the remaining stack rather than above this one.
        val panel = Factorio.panel(activity, titleBar) {
            content(this)
            Factorio.add(this, Factorio.buttonBar(activity, body.orEmpty(), { close(); onNo() }, *buttons))
        }
        val scrim = FrameLayout(activity)
        scrim.setBackgroundColor(0x99000000.toInt())  // 0x99 black
        scrim.setOnClickListener { close() }
        scrim.isFocusable = false
        panel.isClickable = true         // taps inside the panel must not reach the scrim's close
        panel.isFocusable = false
        // The panel never runs edge to edge: at most the screen width (dp) minus 32.
        Factorio.add(scrim, panel,
            min(width, (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density).toInt() - 32),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            gravity = panelGravity, left = 8, top = 8, right = 8, bottom = 8)
        // While the IME is up, lift the panel so the focused text field sits 8dp above the keyboard.
        scrim.setOnApplyWindowInsetsListener { v, insets ->
            val ime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                insets.getInsets(WindowInsets.Type.ime()).bottom else 0
            // Lifting applies only with the keyboard up (ime > 0) and an EditText focused; before
            // Android R the ime height is always 0, so the panel is never lifted there.
            val ref = activity.currentFocus?.takeIf { ime > 0 && it is EditText }
            val anchor = ref?.let {
                val loc = IntArray(2); it.getLocationInWindow(loc)
                // Subtracting the current translationY gives the field's unlifted position, so
                // repeated inset passes don't add up. Example: field bottom at 1500px and 8dp as
                // 24px give an anchor of 1524.
                loc[1] - panel.translationY + it.height + Factorio.dpi(activity, 8)
            }
            panel.translationY = if (anchor == null) 0f
                else min(0f, (v.height - ime) - anchor)
            insets
        }
        // A nested show detaches the current top scrim, while the first show instead blocks focus
        // in the content under the dialog.
        val above = shown.lastOrNull()?.scrim
        if (above != null) decor().removeView(above)
        else activity.findViewById<ViewGroup>(android.R.id.content)!!
            .descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Only the first scrim saves the real window focus; nested ones hand back to the scrim below.
        val saveFocus = if (above == null) activity.currentFocus else null
        shown += Shown(scrim, saveFocus, onDismiss)
        Factorio.add(decor(), scrim)
        scrim.requestFocus()
    }

    /** The same dialog with the buttons listed one by one; [body] fills the panel body. */
    @JvmName("showEach")
    fun show(
        title: CharSequence,
        width: Int,
        back: String?,
        vararg buttons: View,
        extra: View? = null,
        subtitle: View? = null,
        onClose: () -> Unit = {},
        body: (LinearLayout) -> Unit = {},
    ) = show(title, width, back, arrayOf(*buttons), extra, subtitle, onDismiss = onClose, content = body)

    /**
     * Close the TOP stack entry only: surface the entry below, or - when the LAST one closes - let
     * the content take focus again and hand the saved focus back. [onClosed] runs on every call.
     */
    fun close() {
        // On an empty stack nothing is removed and only onClosed runs.
        shown.removeLastOrNull()?.let { top ->
            // Hide the keyboard when a text field inside the closing scrim holds focus.
            val focused = top.scrim.findFocus()
            // This runs before the scrim leaves the decor, while the focused field is still
            // attached and has a window token to pass.
            if (focused is EditText)
                activity.getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(focused.windowToken, 0)
            decor().removeView(top.scrim)
            val under = shown.lastOrNull()
            if (under != null) {
                Factorio.add(decor(), under.scrim)
                under.scrim.requestFocus()
            } else {
                activity.findViewById<ViewGroup>(android.R.id.content)!!
                    .descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                // The saved view gets focus back only if it is still shown; otherwise focus is
                // left to the content.
                top.focusBefore?.let { if (it.isShown) it.requestFocus() }
            }
            // onDismiss runs after the stack is updated, so a show() called from inside it treats
            // the entry below as the top.
            top.onDismiss()
        }
        onClosed()
    }

    /** Closes the top dialog. */
    fun dismiss() = close()

    /** The quit dialog's Quit: closes the dialog, then asks the running game to quit. */
    fun quit() {
        close()
        Session.quit()
    }

    /**
     * Requires the decor view to be a FrameLayout; any other type makes this cast throw.
     */
    fun decor(): FrameLayout = activity.window.decorView as FrameLayout

    val isOpen: Boolean get() = shown.isNotEmpty()          // the host's key routing: any stage up?
}
