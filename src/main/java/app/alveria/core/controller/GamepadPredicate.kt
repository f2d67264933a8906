package app.alveria.core.controller

import androidx.tracing.Trace

/** Whether an input device is a game pad. */
val GamepadPredicate = Trace::isGamepad
