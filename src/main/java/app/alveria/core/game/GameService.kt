/*
 * Runs the foreground service that keeps a game session alive while the app is in the background,
 * and shows its status notification. The service registers a listener with Session, and the
 * listener rebuilds the notification whenever the session changes. The notification's quit action
 * comes back as a start command, which ends the session. Each refresh either replaces the
 * notification or, once no game is running, removes it and stops the service. Swiping away the
 * game task saves results and quits.
 */
package app.alveria.core.game

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import app.alveria.core.logs.GameResults
import app.alveria.core.system.Http
import com.termux.x11.MainActivity
import dev.alveria.R

class GameService: Service() {

    // Session listener that keeps the notification in step with the game state
    val update: () -> Unit = { refresh() }

    /**
     * Creates the low-importance channel before any notification is posted on it, then subscribes
     * to session changes.
     */
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL,
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        Session.listeners.add(update)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_QUIT) Session.quit()
        // Promotes the service to the foreground before refresh runs, so a start that finds no
        // game still enters and then leaves the foreground cleanly.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
        refresh()
        // The service is not recreated after the system kills it; a new session has to start it
        // again.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(intent: Intent?) {
        // Only reacts when the removed task was launched for MainActivity; other tasks leave the
        // session running.
        if (intent?.component?.className != MainActivity::class.java.name) return
        synchronized(Session.lock) {
            val game = Session.playing ?: return
            // Uses commit so the flag is written synchronously before the session is torn down.
            Http.prefs(this).edit().putBoolean("gameQuit", true).commit()
            // Results are kept only if the game window actually opened and the session is not a
            // test run.
            if (game.windowOpened && !game.testing) GameResults.keep(this, game.driver)
            Session.quit()
        }
    }

    override fun onDestroy() {
        Session.listeners.remove(update)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun notification(): Notification {
        // Request codes 0 and 1 keep the open and quit PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val quit = PendingIntent.getService(
            this, 1,
            Intent(this, GameService::class.java).setAction(ACTION_QUIT),
            PendingIntent.FLAG_IMMUTABLE,
        )

        val notice = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Factorio")
            .setContentText(
                when (Session.state) {
                    Session.State.PAUSED -> getString(R.string.game_paused)
                    Session.State.QUITTING -> getString(R.string.game_quitting)
                    else -> getString(R.string.game_playing)
                }
            )
            .setContentIntent(open)
            .setOngoing(true)

        // The quit action is left out while quitting, so it cannot be sent twice.
        if (Session.state != Session.State.QUITTING) {
            notice.addAction(
                Notification.Action.Builder(
                    null, getString(R.string.quit), quit
                ).build()
            )
        }
        return notice.build()
    }

    fun refresh() {
        if (Session.inGame) {
            // Posting under the same ID replaces the existing notification in place.
            getSystemService(NotificationManager::class.java)!!
                .notify(NOTIFICATION_ID, notification())
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private companion object {
        const val CHANNEL = "game"
        const val ACTION_QUIT = "dev.alveria.QUIT"
        const val NOTIFICATION_ID = 1
    }

}
