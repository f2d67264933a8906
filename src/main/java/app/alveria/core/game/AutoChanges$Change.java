package app.alveria.core.game;

/**
 * One setup change, with its before and after states and the reason text.
 */
public final class AutoChanges$Change {
    public final AutoChanges$Setup after;
    public final AutoChanges$Setup before;
    public final String why;

    public AutoChanges$Change(AutoChanges$Setup before, AutoChanges$Setup after, String why) {
        this.before = before;
        this.after = after;
        this.why = why;
    }
}
