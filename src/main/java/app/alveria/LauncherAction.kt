/*
 * Turns a small kind number into one deferred launcher job. Invoking the object builds a screen,
 * view or helper bound to the activity, opens an outside page, or runs the first-run question
 * chain. Each instance is fixed to one kind when it is built, so callers can pass it around as a
 * plain no-argument function and run it later. The result is typed Any, so callers must cast it to
 * whatever their kind produces. Kinds that only cause effects return Unit or whatever the called
 * method returns.
 */
package app.alveria

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import app.alveria.core.controller.ButtonMap
import app.alveria.core.game.CpuBoost
import app.alveria.core.game.Session
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Progress
import app.alveria.ui.kit.Tone
import app.alveria.ui.screens.launcher.FirstRunQuestions
import app.alveria.ui.screens.launcher.FirstRunQuestionsAction
import app.alveria.ui.screens.launcher.ImportOldSavesAction
import app.alveria.ui.screens.launcher.OldSavesMessage
import app.alveria.ui.screens.launcher.HomeScreen
import app.alveria.ui.screens.launcher.ImportScreen
import app.alveria.ui.screens.launcher.SettingsScreen
import app.alveria.ui.screens.launcher.WelcomeScreen
import app.alveria.ui.stage.StageCallbacks

/**
 * The kind byte picks the branch below; a kind outside 0..13 is not an error and falls through to
 * activity.refresh().
 */
class LauncherAction(private val activity: LauncherActivity, private val kind: Byte) : () -> Any {
    override fun invoke(): Any = when (kind.toInt()) {
    // Kind 7 builds the startup panel with handler kind 0, which adds activity.startProgress.view
    // into the panel's box.
    7 -> Factorio.panel(activity, "Getting ready", LauncherActivityHandler(activity, 0))
    11 -> Paths(activity)
    // Kind 8 routes import progress through handler kind 3, which writes each percent into
    // activity.stage?.importing.
    8 -> ImportScreen(activity, LauncherActivityHandler(activity, 3))
    10 -> {
            // Kind 10 shows at most one first-run question per call, and none while a game session
            // runs or the host dialog is already open, so walking through all questions takes
            // repeated calls.
            if (!Session.inGame && !activity.host.isOpen) {
                val questions = activity.questions
                val settings = questions.settings
                val launcher = questions.launcher
            // The order sets priority: driver-download consent comes first but only when CpuBoost
            // reports an installed version, share consent only after a game has been played, and
            // the old-saves offer last.
            if (CpuBoost.installedVersion(launcher) != null
                && settings.driverDownloads == Settings.Consent.ASK) {
                questions.askDriverDownloads()
            } else if (settings.played
                && settings.shareResults == Settings.Consent.ASK) {
                // Share is wired to FirstRunQuestionsAction kind 2, "No thanks" to kind 3, and
                // StageCallbacks kind 13 writes the question.
                val options = Factorio.button(launcher, "Share", Tone.GREEN, onClick = FirstRunQuestionsAction(questions, 2))
                questions.host.show("Help Pocket Foundry", 480,
                    "No thanks", arrayOf<View>(options),
                    onNo = FirstRunQuestionsAction(questions, 3),
                    content = { StageCallbacks(questions, 13)(it) },
                )
            } else if (!settings.oldSavesBrought) {
                // The old app counts as present when its package is installed
                val installed = runCatching { launcher.packageManager.getPackageInfo("app.alveria", 0) }.isSuccess
                // When the package is absent nothing is shown and oldSavesBrought stays false, so
                // this check runs again on later calls.
                if (installed) {
                    // canSend records whether that package has an activity for the send intent;
                    // both the button and the message receive it so each can handle either case.
                    val canSend = launcher.packageManager.resolveActivity(
                        Intent("app.alveria.SEND_SAVES").setPackage("app.alveria"), 0) != null
                    val options = Factorio.button(launcher, "Bring them", Tone.GREEN, Arrow.RIGHT, onClick = ImportOldSavesAction(questions, canSend))
                    questions.host.show("Your saves from before 0.9", 460,
                        "Not now", arrayOf<View>(options),
                        content = OldSavesMessage(canSend),
                    )
                }
            }
            }
            // Returns Unit whether or not a dialog was shown.
            Unit
        }
    1 -> Settings(activity)
    12 -> SettingsScreen(activity)
    3 -> ButtonMap(activity)
    6 -> Progress(activity)
    4 -> FrameLayout(activity)
    9 -> HomeScreen(activity)
    5 -> WelcomeScreen(activity)
    13 -> FirstRunQuestions(activity)
    // Kind 0 opens the project page in whatever app handles a VIEW intent.
    0 -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/pocket-foundry")))
    else -> activity.refresh()
    }
}
