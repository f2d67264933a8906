package app.alveria.core.logs

import app.alveria.core.controller.Input
import org.json.JSONArray

/**
 * The controls of a played game, as kept under "resultControls": the input in use (null when
 * unknown), the controls mode, the touch mode and the connected devices.
 */
class PlayedControls(val input: Input?, val mode: String, val touch: String, val connected: JSONArray)
