/*
 * A base activity that draws behind the system bars and re-enters immersive mode on resume and
 * each time the window regains focus. A subclass that passes scaled = true gets resources at 85%
 * of the reported density, applied while the base context is attached.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;

/**
 * An activity laid out edge to edge that keeps itself immersive, optionally
 * running at 85% of the density the device reports.
 */
public abstract class FullScreenActivity extends ComponentActivity {

    public final boolean scaled;

    public FullScreenActivity(boolean scaled) {
        this.scaled = scaled;
    }

    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (!scaled) return;

        Configuration config = new Configuration();
        // For example, 420 dpi becomes 357.
        config.densityDpi = Math.round(
            base.getResources().getConfiguration().densityDpi * 0.85f
        );
        // 0 leaves the font scale as it is
        config.fontScale = 0f;
        // Android only accepts an override configuration before resources are first used, which is
        // why this runs in attachBaseContext.
        applyOverrideConfiguration(config);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // API 30 and later use setDecorFitsSystemWindows, and older versions get the equivalent
        // layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        else
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
    }

    @Override public void onResume() {
        super.onResume();
        Factorio.immersive(this);
    }

    @Override public final void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        if (has) Factorio.immersive(this);
    }
}
