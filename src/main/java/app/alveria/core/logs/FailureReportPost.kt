/*
 * Posts a failure report from the log screen, using the failures key and the installation id kept
 * under "reportsId". The body is the header followed by the logs named in Reports.LOGS.
 */
package app.alveria.core.logs

import app.alveria.ui.screens.launcher.LogActivity
import org.json.JSONObject

// Posts a failure report from the log screen: a title line, the ending, the
// logs and a JSON record.
class FailureReportPost(
    private val activity: LogActivity, val driver: String, val gpu: String, val ending: String?, val text: String, val tag: String, val header: String
) : () -> Any? {
    /**
     * Each log in Reports.LOGS goes whole under its file name. The logs are read when invoked and
     * joined with newlines.
     */
    override fun invoke(): Any? = Reports.post(
        activity, "FAILURES_KEY_ID:FAILURES_KEY_SECRET",
        Reports.installation(activity, "reportsId"),
        "$driver: $gpu", ending.orEmpty(), text, tag,
        JSONObject().put("driver", driver).put("gpu", gpu)
            .put("ending", ending ?: ""),
        header + Reports.LOGS.joinToString("\n", transform = ExcerptRenderer(activity.paths, 1)),
    )
}
