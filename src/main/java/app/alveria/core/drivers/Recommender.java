/*
 * The recommendation Elf.recommendation works out: the driver picked, the drivers ranked before
 * it, the speed-tested pair when the pick is one of its two drivers, and whether the speed test
 * favoured the OpenGL ES driver. Past answers from the stored outcomes, and Why carries the words
 * that explain a pick.
 */
package app.alveria.core.drivers;

import android.content.Context;

import java.util.List;

import kotlin.Pair;

public final class Recommender {
    /** The driver this phone would run with. */
    public final String pick;
    /** The drivers ranked before the pick. */
    public final List<String> before;
    /** The alternative first, then the OpenGL ES driver it was timed against; null when the pick is neither. */
    public final Pair<String, String> speed;
    /** Whether the speed test drew the OpenGL ES driver faster. */
    public final boolean soft;
    public final Past past;

    public Recommender(String pick, List<String> before, Pair<String, String> speed, boolean soft, Past past) {
        this.pick = pick;
        this.before = before;
        this.speed = speed;
        this.soft = soft;
        this.past = past;
    }

    /** How the drivers did in past games. */
    public static final class Past {
        public final Context context;

        public Past(Context context) {
            // Requires a non-null context and keeps it exactly as given.
            context.getClass();
            this.context = context;
        }

        public final boolean failedInGame(String driverId) {
            driverId.getClass();
            // Builds a fresh DriverRecords on each call, so the answer reflects the records at call
            // time; any outcome other than FAILED gives false.
            return new DriverRecords(this.context).outcome(driverId) == Drivers.Outcome.FAILED;
        }
    }

    /** Why a driver is the one in use: the words, and whether the player chose it. */
    public static final class Why {
        public boolean byPlayer;
        public final Object words;

        public Why(String words, boolean byPlayer) {
            this.byPlayer = byPlayer;
            this.words = words;
        }
    }
}
