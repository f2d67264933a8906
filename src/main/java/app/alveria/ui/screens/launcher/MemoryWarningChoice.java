/*
 * Runs one button of the memory warning as a Kotlin Function0. Both branches close the dialog's
 * host before running the launcher callback, so the launch goes ahead either way, and only the
 * nonzero classId changes settings first.
 */
package app.alveria.ui.screens.launcher;

import app.alveria.GameStartAction;
import app.alveria.core.system.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * An answer to the memory warning. With {@code classId} 0 it closes the warning and goes ahead;
 * with any other value it first sets the sprite quality to LOW and marks the graphics as chosen.
 */
public final class MemoryWarningChoice implements Function0 {
    public final byte classId;
    public final MemoryWarningDialog dialog;
    public final GameStartAction callback;

    public MemoryWarningChoice(MemoryWarningDialog dialog, GameStartAction callback,
            byte classId) {
        this.classId = classId;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        byte classId = this.classId;
        GameStartAction callback = this.callback;
        MemoryWarningDialog dialog = this.dialog;
        switch (classId) {
            case 0:
                dialog.host.close();
                callback.invoke();
                return Unit.INSTANCE;
            // Saving LOW together with graphicsChosen means the next MemoryWarningDialog skips its
            // driver-based guess and reads the saved LOW quality.
            default:
                Settings settings = new Settings(dialog.launcher);
                settings.setSpriteQuality(Settings.SpriteQuality.LOW);
                settings.setGraphicsChosen(true);
                dialog.host.close();
                callback.invoke();
                return Unit.INSTANCE;
        }
    }
}
