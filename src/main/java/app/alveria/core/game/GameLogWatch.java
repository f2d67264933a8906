/*
 * Holds the state one watch over a game's log keeps: when it started, why it stopped, whether a
 * window opened, crash and quit times and the latest tail text. stopped and windowOpened are
 * volatile so updates from one thread are seen by another.
 */
package app.alveria.core.game;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GameLogWatch {

   /* Reasons a log watch ends a run: no window, lost GPU, crash, hung quit. */
   public enum Stop {
      NO_WINDOW,
      LOST_GPU,
      CRASHED,
      QUIT_HUNG;

      Stop() {}
   }

   /* Log messages that mean the game got no window. */
   public static final List<String> NO_WINDOW =
           CollectionsKt.listOf("Failed to create an application window", "Failed to create OpenGL context", "Factorio crashed");

   public final long startedAt;

   public volatile Stop stopped;
   public volatile boolean windowOpened;
   public long crashedAt;
   public long quittingAt;
   public String tail = "";

   public GameLogWatch(long startedAt) {
      this.startedAt = startedAt;
   }

   /* Length of the longest log marker the watch looks for. */
   public static final int MARKER_LENGTH =
           CollectionsKt.plus(NO_WINDOW, CollectionsKt.listOf("Initialised OpenGL", "zink: DEVICE LOST!",
                   "Unexpected error occurred", "Quitting: ")).stream().mapToInt(String::length).max().orElseThrow();
}
