/*
 * Holds, as plain immutable values, what is shown about one tried driver: its name, version, check
 * text, speed list and last game played.
 */
package app.alveria.core.logs;

import app.alveria.core.drivers.SpeedTest;

import java.util.List;

/**
 * The user-facing results of a tried driver.
 */
public final class TriedDriver {
  public final String check;
  public final List<SpeedTest.Measured> speed;
  public final String name;
  public final String version;
  public final String lastGame;

  public TriedDriver(String name,
      String version,
      String check,
      List<SpeedTest.Measured> speed,
      String lastGame) {

    this.name = name;
    this.version = version;
    this.check = check;
    this.speed = speed;
    this.lastGame = lastGame;
  }
}
