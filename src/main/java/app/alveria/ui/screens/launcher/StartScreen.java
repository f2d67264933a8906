/*
 * Builds a "Getting ready" panel holding a progress indicator, and exposes both so callers can
 * show the panel and update the progress.
 */
package app.alveria.ui.screens.launcher;

import android.widget.LinearLayout;

import app.alveria.ui.kit.Factorio;
import app.alveria.ui.kit.Progress;

import app.alveria.LauncherActivity;

import kotlin.Unit;

/**
 * Panel shown while the launcher is getting ready.
 */
public final class StartScreen {

	public final LinearLayout view;
	public final Progress progress;

	public StartScreen(LauncherActivity activity) {
		// Assigned first so the field is already set if panel runs the body callback immediately.
		progress = new Progress(activity);
		view = Factorio.panel(activity, "Getting ready", body -> {
			body.addView(progress.getView());
			// Returns Kotlin's Unit because the callback is a Kotlin function type.
			return Unit.INSTANCE;
		});
	}
}
