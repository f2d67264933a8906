/*
 * Handles the answer to the old-saves question by closing the dialog and launching an intent
 * through the launcher's old-saves picker. Both ways return their result to that same picker.
 */
package app.alveria.ui.screens.launcher

import android.content.Intent
import android.provider.DocumentsContract
import app.alveria.core.saves.OldApp

/** Closes the dialog, then either asks the old app to send its saves or opens the folder picker at its folder. */
internal class ImportOldSavesAction(private val questions: FirstRunQuestions, private val sendSaves: Boolean) : () -> Unit {
    override fun invoke() {
        questions.host.close()
        val launcher = questions.launcher
        // With sendSaves, an explicit intent targets the app.alveria package; otherwise the
        // system folder picker opens, starting at OldApp.folder.
        val intent = if (sendSaves) Intent("app.alveria.SEND_SAVES").setPackage("app.alveria")
        else Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(DocumentsContract.EXTRA_INITIAL_URI, OldApp.folder)
        launcher.oldSavesPicker.launch(intent)
    }
}
