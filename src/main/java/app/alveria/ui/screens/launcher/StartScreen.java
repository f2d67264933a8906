package app.alveria.ui.screens.launcher;

import android.widget.LinearLayout;

import androidx.emoji2.text.MetadataRepo;

import app.alveria.LauncherActivity;
import app.alveria.ui.stage.Stage$$ExternalSyntheticLambda1;

import kotlin.ResultKt;

/**
 * Panel shown while the launcher is getting ready.
 */
public final class StartScreen {

	public final LinearLayout view;
	public final MetadataRepo progress;

	public StartScreen(LauncherActivity activity) {
		// Set before building the panel, which gets this through its callback, so progress is
		// already assigned whenever that callback runs.
		progress = new MetadataRepo(activity);
		view = ResultKt.panel(activity, "Getting ready", new Stage$$ExternalSyntheticLambda1(this, (byte) 12));
	}
}
