/*
 * Holds the graphics settings of one run as immutable values, and toJson writes them out as a flat
 * JSONObject under fixed key names.
 */
package app.alveria.core.logs;

import app.alveria.core.system.Settings;

import org.jetbrains.annotations.NotNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The graphics setup of Pocket Foundry on the device.
 */
public final class Setup {
  public final String resolution;

  public final int frameRate;

  public final Settings.SpriteQuality sprites;

  public final boolean lightGraphics;

  public final boolean keepCoresAwake;

  public Setup(String resolution,
      int frameRate,
      @NotNull Settings.SpriteQuality spriteQuality,
      boolean lightGraphics,
      boolean keepCoresAwake) {

    this.resolution = resolution;
    this.frameRate = frameRate;
    this.sprites = spriteQuality;
    this.lightGraphics = lightGraphics;
    this.keepCoresAwake = keepCoresAwake;
  }

  /**
   * Writes the sprite quality as its id rather than the enum itself. The other four fields go in
   * unchanged, and each call builds a new object.
   */
  public final JSONObject toJson() throws JSONException {
    return new JSONObject().put("resolution", resolution)
        .put("frameRate", frameRate)
        .put("sprites", sprites.getId())
        .put("lightGraphics", lightGraphics)
        .put("keepCoresAwake", keepCoresAwake);
  }
}
