/*
 * Bundles what was recorded about one game run: outcome, ending, driver choice, GPU, setup,
 * controls and layout. When built, it also derives FPS figures from the raw samples. The samples
 * are sorted once and kept in sorted, so fps (the 0.5 point) and fpsLow (the 0.1 point) both read
 * the same ordered list through Factorio.percentile.
 */
package app.alveria.core.logs;

import app.alveria.core.game.FrameCounter;
import app.alveria.ui.kit.Factorio;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONObject;

/**
 * The results of one played game, with its FPS samples summed up.
 */
public final class Played {
  public final PlayedControls controls;
  
  public final List<TriedDriver> drivers;

  public final String driver;

  public final int fps;
  public final int fpsLow;
  /**
   * Example: 7 samples give 35000 ms, or 0.583 minutes; times ten is 5.83, rounded to 6, which
   * gives 0.6. With no samples the value is 0.0.
   */
  public final double minutesDrawn;
  public final FrameCounter choice;

  public final Setup setup;
  public final String gpu;
  public final String factorio;

  public final GameResults.Outcome outcome;

  public final List sorted;

  public final String ending;

  public final String driverVersion;

  public final JSONObject layout;

  public final JSONObject used;

  public Played(@NotNull GameResults.Outcome outcome,
      @Nullable String ending,
      String driver,
      String driverVersion,
      FrameCounter choice,
      List<TriedDriver> drivers,
      String gpu,
      String factorio,
      @NotNull Setup setup,
      List fpsSamplesRecorded,
      PlayedControls controls,
      JSONObject layout,
      JSONObject used) {

    this.outcome = outcome;
    this.ending = ending;
    this.driver = driver;
    this.driverVersion = driverVersion;
    this.choice = choice;
    this.drivers = drivers;
    this.gpu = gpu;
    this.factorio = factorio;
    this.setup = setup;
    this.controls = controls;
    this.layout = layout;
    this.used = used;

    // Sorting happens before the percentile lookups because both read this ordered copy. The list
    // the caller passed in stays as it was.
    this.sorted = CollectionsKt.sorted(fpsSamplesRecorded);
    this.fps = Factorio.percentile(sorted, 0.5);
    this.fpsLow = Factorio.percentile(sorted, 0.1);
    // Each sample stands for 5000 ms; rounded to a tenth of a minute.
    this.minutesDrawn = MathKt.roundToInt(sorted.size() * 5000L / 60000.0 * 10.0)
        / 10.0;
  }
}
