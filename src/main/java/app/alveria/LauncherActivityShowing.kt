package app.alveria

import android.view.ViewGroup
import app.alveria.ui.stage.Stage.Scene

/** A screen the launcher shows, with the stage scene behind it and its dim and saturation. */
class LauncherActivityShowing(
    val screen: ViewGroup,
    val scene: Scene?,
    val dim: Float = 1f,
    val saturate: Float = 1f,
)
