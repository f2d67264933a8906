/*
 * Confirm callback for a launch prompt: both kinds close activity.host and then run the launch
 * action, while any kind other than 0 first sets low sprite quality and marks graphics as chosen.
 */
package app.alveria

import app.alveria.core.system.Settings

class LauncherActivityConfirmAction(
  private val activity: LauncherActivity,
  private val lambda: LauncherActivityLaunchAction,
  private val kind: Byte,
) : Function0<Unit> {
  override fun invoke() {
    when (kind.toInt()) {
      0 -> {
        activity.host.close()
        lambda.invoke()
      }
      else -> {
        // Switch to low sprites and remember the graphics choice before launching
        val settings = Settings(activity)
        settings.spriteQuality = Settings.SpriteQuality.LOW
        settings.graphicsChosen = true
        activity.host.close()
        lambda.invoke()
      }
    }
  }
}
