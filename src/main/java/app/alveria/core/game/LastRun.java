/*
 * Keeps a record of the current game run in the Http.prefs preferences: opened writes the start
 * time and driver and resets the per-run flags before a launch, and closed removes the same four
 * keys. The two constants let exit reason codes from ApplicationExitInfo be named and checked for
 * a possible memory kill.
 */
package app.alveria.core.game;

import android.content.Context;
import android.content.SharedPreferences;

import app.alveria.LauncherActivity;
import app.alveria.core.system.Http;
import app.alveria.core.runtime.Program;
import app.alveria.core.system.Paths;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public abstract class LastRun {

   /* Exit reasons that may stand for a memory kill. */
   public static final Set<Integer> MAYBE_MEMORY = SetsKt.setOf(2, 13, 0);

   /* Names of the ApplicationExitInfo reason codes. */
   public static final Map<Integer, String> REASONS = MapsKt.mapOf(
         new Pair(0, "UNKNOWN"), new Pair(1, "EXIT_SELF"), new Pair(2, "SIGNALED"), new Pair(3, "LOW_MEMORY"),
         new Pair(4, "CRASH"), new Pair(5, "CRASH_NATIVE"), new Pair(6, "ANR"), new Pair(7, "INITIALIZATION_FAILURE"),
         new Pair(8, "PERMISSION_CHANGE"), new Pair(9, "EXCESSIVE_RESOURCE_USAGE"), new Pair(10, "USER_REQUESTED"),
         new Pair(11, "USER_STOPPED"), new Pair(12, "DEPENDENCY_DIED"), new Pair(13, "OTHER"), new Pair(14, "FREEZER"),
         new Pair(15, "PACKAGE_STATE_CHANGE"), new Pair(16, "PACKAGE_UPDATED"));

   /* Names of the signals that end a process, by number. */
   @SuppressWarnings("unchecked")
   public static final Map<Integer, String> SIGNALS = (Map<Integer, String>) Program.SIGNALS;

   /* Why a driver is skipped after it gave no OpenGL. */
   public static String noOpenGL(String name) {
      return (String) new LastRunAction(name, (byte) 1).invoke();
   }

   /* Records the start of a game run with its driver, written at once. */
   public static void opened(LauncherActivity activity, Paths paths, String gamePath) {
      // Removes the memory file of an earlier run so it cannot be read as belonging to this one.
      paths.lastMemory.delete();

      SharedPreferences.Editor prefs = Http.prefs(activity).edit();
      prefs.putLong("gameOpened", System.currentTimeMillis());
      prefs.putString("gameDriver", gamePath);
      prefs.putBoolean("gameLaunched", false);
      prefs.remove("gameQuit");
      // commit writes synchronously, so the record is stored before the game starts; closed uses
      // apply instead, which writes in the background.
      prefs.commit();
   }

   /* Clears the record of the last run. */
   public static void closed(Context context) {
      SharedPreferences.Editor editor = Http.prefs(context).edit();
      editor.remove("gameOpened");
      editor.remove("gameDriver");
      editor.remove("gameLaunched");
      editor.remove("gameQuit");
      editor.apply();
   }

   /**
    * How the game's process last ended, as Android reported it.
    */
   public static final class Exit {
      public final String description;
      public final int importance;
      public final boolean lowMemoryKillsReported;
      public final int reason;
      public final long rssKb;
      public final int status;
      public final long timestamp;

      /**
       * Every value is stored as given, with nothing checked or converted.
       */
      public Exit(int reason, int status, String description, long rssKb, int importance, long timestamp, boolean lowMemoryKillsReported) {
         this.reason = reason;
         this.status = status;
         this.description = description;
         this.rssKb = rssKb;
         this.importance = importance;
         this.timestamp = timestamp;
         this.lowMemoryKillsReported = lowMemoryKillsReported;
      }
   }
}
