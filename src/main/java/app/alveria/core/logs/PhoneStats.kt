package app.alveria.core.logs

import android.app.ActivityThread
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** Readings about the phone for the stats overlay. */
object PhoneStats {
    /**
     * Battery temperature in degrees, from the sticky battery broadcast's tenths: a reading of 315
     * becomes 31.5. Null when there is no reading, or it is zero or below. It asks through the
     * app's Application, as no context is passed in.
     */
    fun battery(): Float? {
        val intent = runCatching {
            ActivityThread.currentApplication()?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        return intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE && it > 0 }
            ?.let { it / 10.0f }
    }
}
