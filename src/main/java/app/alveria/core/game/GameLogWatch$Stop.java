/*
 * Reasons a log watch ends a run: no window, lost GPU, crash, hung quit.
 */
package app.alveria.core.game;

public enum GameLogWatch$Stop {
    NO_WINDOW, 
    LOST_GPU, 
    CRASHED, 
    QUIT_HUNG;

    GameLogWatch$Stop() {}
}
