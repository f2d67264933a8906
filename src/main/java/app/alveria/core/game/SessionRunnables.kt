/*
 * Runs one of several small tasks, and kind picks which. Kinds 0 and 2 run every Session.listeners
 * callback in order; kind 1 does nothing; kind 3 and other kinds each call one static hook.
 */
package app.alveria.core.game

import androidx.appcompat.widget.`AppCompatTextHelper$1`
import com.termux.x11.LoriePreferences
import com.termux.x11.utils.KeyInterceptor

class SessionRunnables(@JvmField val kind: Byte) : Runnable {

	/**
	 * The helper is ignored, and kind 1 does nothing.
	 */
	constructor(helper: `AppCompatTextHelper$1`) : this(1)

	// kind picks which of the merged tasks this runnable performs
	public override fun run() {
		when (kind.toInt()) {
			0, 2 -> for (callback: () -> Unit in Session.listeners) callback()
			1 -> {}
			3 -> LoriePreferences.Receiver.`$r8$lambda$Mol9tD3sb_bEAjiPEijvOfH5hYg`()
			else -> KeyInterceptor.`$r8$lambda$2PnDcqv36GeD5NRdc3LekbBJDQw`()
		}
	}
}
