package app.alveria.core.game;

import static org.junit.Assert.*;

import app.alveria.core.drivers.Drivers.Outcome;
import app.alveria.core.runtime.Program;
import app.alveria.core.system.Settings.SpriteQuality;
import org.junit.Test;

/** The verdicts on a finished run, from its exit and its game.log lines. */
public class GameEndingTest {
    static final String LOADING = "Initialised OpenGL\nParallel sprite loader initialized\n";
    static final String PLAYING = LOADING + "Sprites loaded\nFactorio initialised\n";

    static GameEnding.Verdict verdict(int status, boolean quit, boolean window, boolean lost, SpriteQuality q, String log) {
        return GameEnding.INSTANCE.verdict("turnip", new GameEnding.Played(new Program.Exit(status), quit, false, window, false, lost), q, () -> log);
    }

    @Test
    public void endings() {
        // Killed while loading sprites: the phone's memory; the next game loads one step lower.
        GameEnding.Verdict oom = verdict(137, false, true, false, SpriteQuality.HIGH, LOADING);
        assertEquals(GameEnding.Failure.OUT_OF_MEMORY, oom.getEnding().failure);
        assertEquals(GameEnding.Stage.SPRITES, oom.getEnding().stage);
        assertEquals(SpriteQuality.MEDIUM, oom.getEnding().spritesLoweredTo);
        assertEquals(Outcome.STOPPED, oom.getMarked());
        assertEquals("The phone ran out of memory while loading sprites. The next game loads Medium sprites.",
                GameEnding.INSTANCE.describe(oom.getEnding(), "Turnip"));
        // At LOW nothing is lower: the driver is marked failed instead.
        assertEquals(Outcome.FAILED, verdict(137, false, true, false, SpriteQuality.LOW, PLAYING).getMarked());

        // "Factorio crashed" in the log outranks the signal; a crash lowers nothing.
        GameEnding.Verdict crash = verdict(137, false, true, false, SpriteQuality.HIGH, PLAYING + "Factorio crashed. Generating symbolized stacktrace\n");
        assertEquals(GameEnding.Failure.CRASHED, crash.getEnding().failure);
        assertEquals(GameEnding.Stage.PLAYING, crash.getEnding().stage);
        assertNull(crash.getEnding().spritesLoweredTo);
        assertEquals(Outcome.FAILED, crash.getMarked());

        // A lost GPU lowers sprites only while they load.
        assertEquals(SpriteQuality.MEDIUM, verdict(1 + 133, false, true, true, SpriteQuality.HIGH, LOADING + "Sprites loaded\n").getEnding().spritesLoweredTo);
        GameEnding.Verdict lost = verdict(134, false, true, true, SpriteQuality.HIGH, PLAYING);
        assertEquals(GameEnding.Failure.LOST_GPU, lost.getEnding().failure);
        assertNull(lost.getEnding().spritesLoweredTo);

        // A plain error status quotes the game's last error line.
        GameEnding.Verdict error = verdict(1, false, true, false, SpriteQuality.HIGH, PLAYING + "  12.5 Error Util.cpp:83: bad mod\n");
        assertNull(error.getEnding().failure);
        assertEquals("Factorio stopped: bad mod", error.getEnding().gameError);
        assertEquals(Outcome.STOPPED, error.getMarked());

        // Killed before any window: the driver didn't start.
        GameEnding.Verdict none = verdict(137, false, false, false, SpriteQuality.HIGH, "");
        assertTrue(none.getEnding().noWindow);
        assertEquals(Outcome.DIDNT_START, none.getMarked());
        assertEquals("Turnip didn't start.", GameEnding.INSTANCE.describe(none.getEnding(), "Turnip"));

        // A quit ends cleanly whatever the status, and the window counts as a run.
        GameEnding.Verdict quit = verdict(143, true, true, false, SpriteQuality.HIGH, PLAYING);
        assertNull(quit.getEnding().exit);
        assertNull(quit.getEnding().failure);
        assertEquals(Outcome.RAN, quit.getMarked());
        assertNull(GameEnding.INSTANCE.describe(quit.getEnding(), "Turnip"));
    }
}
