package app.alveria.core.logs

/** The name Kotlin callers give the kinds of [`Phone$$ExternalSyntheticLambda0`]. */
typealias PhoneLambda0 = `Phone$$ExternalSyntheticLambda0`
