/*
 * Gives the launcher no-argument actions chosen by id, each returning Any. Some build and return a
 * screen or helper object, and the rest act and return Unit. Id 4 decides which single prompt to
 * show. Ids 5 to 8 store ON or OFF for driver downloads and result sharing. Prompt buttons and
 * dismiss handlers are themselves further instances of this class or of LauncherCallbacks.
 */
package app.alveria

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import app.alveria.core.controller.ButtonMap
import app.alveria.core.game.Session
import app.alveria.core.game.installedVersion
import app.alveria.core.logs.PhoneSuppliers
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.Tone
import app.alveria.ui.kit.button
import app.alveria.ui.screens.launcher.HomeScreen
import app.alveria.ui.screens.launcher.ImportOldSavesAction
import app.alveria.ui.screens.launcher.ImportScreen
import app.alveria.ui.screens.launcher.SettingsScreen
import app.alveria.ui.screens.launcher.StartScreen
import app.alveria.ui.screens.launcher.WelcomeScreen

class LauncherNoArgActions(val activity: LauncherActivity, val id: Byte) : () -> Any {

    override operator fun invoke(): Any {
        return when (id.toInt()) {
            0 -> {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://code.example/launcher")))
                Unit
            }
            // The import screen reports progress through LauncherCallbacks id 3, which updates the
            // stage's percent.
            1 -> ImportScreen(activity, LauncherCallbacks(activity, 3))
            2 -> HomeScreen(activity)
            3 -> SettingsScreen(activity)
            4 -> {
                // Shows at most one prompt: driver downloads, sharing results, or bringing the old saves.
                if (!Session.inGame && !activity.host.isOpen) {
                    // The driver question comes first, and only once a game version is installed,
                    // so it blocks the other two prompts for this call.
                    if (activity.installedVersion() != null && activity.settings.driverDownloads == Settings.Consent.ASK) {
                        activity.askDriverDownloads()
                    } else {
                        val tone = Tone.GREEN
                        // Sharing is asked only after something has been played. Share runs id 7,
                        // and dismissing runs id 8.
                        if (activity.settings.played && activity.settings.shareResults == Settings.Consent.ASK) {
                            val share = button(activity, "Share", tone, onClick = { LauncherNoArgActions(activity, 7)() })
                            activity.host.show(
                                "Help Pocket Foundry", 480, "No thanks", arrayOf<View>(share),
                                onDismiss = { LauncherNoArgActions(activity, 8)() },
                                content = LauncherCallbacks(activity, 5)
                            )
                        } else if (!activity.settings.oldSavesBrought) {
                            // The old app counts as installed when looking up its package info
                            // doesn't throw.
                            val oldAppInstalled = runCatching {
                                activity.packageManager.getPackageInfo("app.alveria", 0)
                            }.isSuccess
                            if (oldAppInstalled) {
                                val sendSaves = Intent("app.alveria.SEND_SAVES").setPackage("app.alveria")
                                // hasPocket is true when the old app has an activity for
                                // SEND_SAVES. It picks the button's action and the prompt's second
                                // line.
                                val hasPocket = activity.packageManager.resolveActivity(sendSaves, 0) != null
                                val bring = button(
                                    activity, "Bring them", tone, Arrow.RIGHT,
                                    onClick = ImportOldSavesAction(activity.questions, hasPocket)
                                )
                                activity.host.show(
                                    "Your saves from before 0.9", 460, "Not now", arrayOf<View>(bring),
                                    content = OldSavesPromptContent(activity, hasPocket, 0)
                                )
                            }
                        }
                    }
                }
                Unit
            }
            5 -> {
                activity.host.close()
                // Driver downloads are set to ON before fetching, with no-op progress and
                // PhoneSuppliers(1) for the log.
                val onProgress = NoOpCallbacks(1)
                val onLog = PhoneSuppliers(1)
                activity.settings.driverDownloads = Settings.Consent.ON
                activity.fetchDrivers(onProgress, onLog)
                Unit
            }
            6 -> {
                activity.settings.driverDownloads = Settings.Consent.OFF
                activity.refresh()
                Unit
            }
            7 -> {
                // Accepting closes the prompt, while id 8 only stores OFF and does not close the
                // host.
                activity.settings.shareResults = Settings.Consent.ON
                activity.host.close()
                Unit
            }
            8 -> {
                activity.settings.shareResults = Settings.Consent.OFF
                Unit
            }
            // Ids 9, 11, 13, 14 and 15 and the else branch return new objects built on the
            // launcher rather than acting.
            9 -> Paths(activity)
            10 -> {
                activity.refresh()
                Unit
            }
            11 -> Settings(activity)
            12 -> {
                activity.refresh()
                Unit
            }
            13 -> ButtonMap(activity)
            14 -> FrameLayout(activity)
            15 -> WelcomeScreen(activity)
            else -> StartScreen(activity)
        }
    }
}
