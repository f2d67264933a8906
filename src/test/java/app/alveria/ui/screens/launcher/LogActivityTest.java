/*
 * Opens the log screen from the launcher's Logs button over a game.log of 500 timestamped lines
 * and an empty x11.log. It checks the excerpt shown, Copy to the clipboard, and Report sending a
 * multipart report to LauncherRun's Server. openLogs writes the files, builds the LogActivity from
 * the started intent, and waits until Copy and the game.log section appear. text() returns the
 * first selectable, non-empty TextView under the window.
 */
package app.alveria.ui.screens.launcher;

import static app.alveria.core.logs.LauncherRun.click;
import static app.alveria.core.logs.LauncherRun.find;
import static app.alveria.core.logs.LauncherRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import app.alveria.LauncherActivity;
import app.alveria.Views;
import app.alveria.core.logs.LauncherRun;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    /** Welcome's Logs opens the log screen from the launcher; the game log the test wrote shows as its excerpt. */
    static LogActivity openLogs(String button) throws Exception {
        LauncherActivity launcher = LauncherRun.launcher();
        File logs = new File(launcher.getFilesDir(), "logs");
        logs.mkdirs();
        StringBuilder game = new StringBuilder();
        for (int i = 1; i <= 500; i++) game.append(String.format("%8.3f line %d of /data/saves/my base.zip%n", i / 10.0, i));
        Files.write(new File(logs, "game.log").toPath(), game.toString().getBytes("UTF-8"));
        // An empty x11.log shows as "(empty)", while wm.log, never written, shows as "(none yet)".
        Files.write(new File(logs, "x11.log").toPath(), new byte[0]);
        click(launcher, button);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), started.getComponent().getClassName());
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, started).setup().get();
        // The log text fills in after setup, so the test polls for both the Copy button and the
        // game.log section.
        waitFor("the logs", () -> find(activity.getWindow().getDecorView(), "Copy") != null
                && text(activity).contains("game.log"));
        return activity;
    }

    static String text(LogActivity activity) {
        return textOf(activity.getWindow().getDecorView());
    }

    static String textOf(android.view.View view) {
        for (TextView shown : Views.under(view, TextView.class, false)) {
            // Only the first selectable TextView with text counts, so the log body must come
            // before any other such view in the tree.
            if (shown.isTextSelectable() && shown.getText().length() > 0) return shown.getText().toString();
        }
        return "";
    }

    @Test
    public void logsShowAndCopy() throws Exception {
        LogActivity activity = openLogs("Logs");
        String shown = text(activity);
        assertTrue(shown, shown.startsWith("\u2500\u2500 phone \u2500\u2500\n"));
        // 60 first and 340 last lines of game.log, the 100 between as one marker line.
        assertTrue(shown.contains("\u2500\u2500 game.log \u2500\u2500\n   0.100 line 1 of"));
        assertTrue(shown.contains("line 60 of /data/saves/my base.zip\n\u2026 100 lines: Report sends them all \u2026\n  16.100 line 161 of"));
        assertTrue(shown.contains("\u2500\u2500 x11.log \u2500\u2500\n(empty)"));
        assertTrue(shown.contains("\u2500\u2500 wm.log \u2500\u2500\n(none yet)"));
        click(activity, "Copy");
        // The clipboard holds the shown text without its final newline.
        assertEquals(shown, LauncherRun.clipboard(activity) + "\n");
    }

    /** Report, then Send: the stand-in server keeps an ACRA report with the player's words and every log whole. */
    @Test
    public void reportSendsToTheServer() throws Exception {
        try (LauncherRun.Server server = new LauncherRun.Server()) {
            LogActivity activity = openLogs("Logs");
            click(activity, "Report");
            List<EditText> fields = Views.under(activity.getWindow().getDecorView(), EditText.class, false);
            fields.get(0).setText("It stopped");
            fields.get(1).setText("me@mail.example");
            click(activity, "Send");
            waitFor("the report", () -> find(activity.getWindow().getDecorView(), "Sending\u2026") == null);
            List<String> bodies = server.bodies();
            assertEquals(1, bodies.size());
            // The headers are passed as the failure message, so a mismatch prints them.
            assertTrue(server.headers(1), server.headers(1).contains("\"Content-Type\": \"multipart/form-data; boundary=AlveRia"));
            assertTrue(server.headers(1).contains("\"Authorization\": \"Basic "));
            String body = bodies.get(0);
            // The JSON part runs from the blank line before its opening brace up to the closing
            // brace just before the next boundary.
            String json = body.substring(body.indexOf("\r\n\r\n{") + 4, body.indexOf("}\r\n--") + 1);
            JSONObject report = new JSONObject(json);
            assertEquals("It stopped", report.getString("USER_COMMENT"));
            assertEquals("me@mail.example", report.getString("USER_EMAIL"));
            assertEquals(report.getJSONObject("CUSTOM_DATA").getString("driver") + ": GPU unknown", report.getString("STACK_TRACE"));
            // 36 characters is the length of a UUID in its hyphenated text form.
            assertEquals(36, report.getString("INSTALLATION_ID").length());
            // The attachment: the summary, then each log whole, save names masked.
            String logs = body.substring(body.indexOf("filename=\"pocket-foundry-logs.txt\""));
            assertTrue(logs.contains("\u2500\u2500 phone \u2500\u2500\n"));
            assertTrue(logs.contains(" 10.000 line 100 of /data/saves/(save).zip\n"));
            assertTrue(!logs.contains("my base"));
            // Send stays disabled once the report has gone.
            assertTrue(find(activity.getWindow().getDecorView(), "Send").isEnabled() == false);
        }
    }
}
