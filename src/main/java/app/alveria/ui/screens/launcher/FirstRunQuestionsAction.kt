/*
 * The answers to the share question: kind 2 is Share, kind 3 is No thanks.
 */
package app.alveria.ui.screens.launcher

import app.alveria.core.system.Settings

/** Stores the answer to the share question, chosen by [kind]. */
class FirstRunQuestionsAction(private val questions: FirstRunQuestions, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> {
                questions.settings.shareResults = Settings.Consent.ON
                questions.host.close()
            }
            else -> questions.settings.shareResults = Settings.Consent.OFF
        }
    }
}
